/*
 * Shows the browser menu as a dialog sheet whose grid pages sideways, then reports which item was
 * picked. newInstance stores url, title, width and gravity as arguments, and onCreate reads them
 * back. onCreateView builds the list, page indicator and button row and keeps them in fields;
 * onViewCreated, which needs those fields, loads items from settings, pads them into pages and
 * wires the adapter and paging. A click records selectedId and longPressed and dismisses, and
 * onStop then posts both to the parent FragmentManager under "menu_result", which is the only way
 * the choice reaches the caller.
 */
package browser.menu;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.player.AppServices;
import app.main.browser.menuitems.MenuItem;
import app.main.browser.menuitems.MenuItemAdapter;
import app.browser.web.adblock.AdBlockManager;
import app.settings2.BrowserSettings;
import app.settings2.FeatureFlags;
import app.browser.data.site.SiteRecord;
import app.browser.data.url.UrlChecker;
import app.browser.env.AppEnvironment;
import app.browser.icon.DrawableUtils;
import app.browser.ui.BaseContainerFragment;
import app.script.rules.ViewUtils;
import app.ui.home.IndicatorView;

import browser.centent.com.R;

import lib.common.model.text.Crypto;
import lib.common.ui.builder.ViewBuilder;
import lib.support.ui.util.ActionBarIcons;
import lib.support.ui.util.DimenUtils;
import support.base.ui.utils.ResourceUtils;
import lib.support.util.TextUtils2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MenuSheetFragment extends BaseContainerFragment {

    /**
     * -1 equals WindowManager.LayoutParams.MATCH_PARENT, so without a width argument onStart makes
     * the window full width.
     */
    public int width = -1;
    public int gravity = Gravity.BOTTOM;

    /**
     * Filled by loadItems and then replaced by the padded page order in paginateItems; click
     * positions are used to index this list, so it must match the adapter's order.
     */
    public final List<MenuItem> items = new ArrayList<>();
    public MenuItemAdapter adapter;
    public BrowserSettings settings;
    /**
     * Number of grid rows: the layout is horizontal, so the span count means rows, and one page
     * holds spanCount times 5 items.
     */
    public int spanCount;
    public String url = null;
    public String title = null;
    /**
     * Stays 0 if the sheet closes without a pick, so the result then carries id 0.
     */
    public int selectedId = 0;
    public boolean longPressed = false;

    public RecyclerView recyclerView;
    public IndicatorView indicator;
    public View closeButton;
    public View shortcutButton;

    /**
     * Everything is passed through arguments, so onCreate gets the values back even after the
     * fragment is recreated.
     */
    public static MenuSheetFragment newInstance(String url, String title, int width, int gravity) {
        Bundle args = new Bundle();
        MenuSheetFragment fragment = new MenuSheetFragment();
        args.putString("title", title);
        args.putString("url", url);
        args.putInt("width", width);
        args.putInt("gravity", gravity);

        fragment.setArguments(args);
        return fragment;
    }

    private void bindStarButton(ImageView button) {
        button.setImageDrawable(DrawableUtils.getIcon(getContext(), R.drawable.bn, R.string.qg));
        button.setContentDescription(getString(R.string.gm));
        ViewUtils.styleIconButton(button);
    }

    private void bindCloseButton(ImageView button) {
        button.setImageDrawable(DrawableUtils.getIcon(getContext(), R.drawable.ab, R.string.rp));
        button.setContentDescription(getString(android.R.string.cancel));
        ViewUtils.styleIconButton(button);
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    /**
     * 21 is not an id the factory maps, so the shortcut button reaches the caller as its own id in
     * the result.
     */
    private void onShortcutClicked(View view) {
        selectedId = 21;
        longPressed = false;
        dismiss();
    }

    private void onItemClicked(View view, int position) {
        MenuItem item = items.get(position);
        // 翻到下一页，到末尾时回到第一页
        if (item.getId() == 9) {
            // findFirstVisibleItemPosition gives NO_POSITION when nothing is laid out yet; in that
            // case paging does nothing and the sheet stays open.
            int firstItemPosition = RecyclerView.NO_POSITION;
            if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                firstItemPosition = layoutManager.findFirstVisibleItemPosition();
            }
            if (firstItemPosition == RecyclerView.NO_POSITION) {
                return;
            }
            // Paging only happens when there is more than one page; with a single page the click
            // falls through to the return and is ignored.
            if (this.adapter.getItemCount() > spanCount * 5) {
                int nextIndex = indicator.getCurrentIndex() + 1;

                int targetPos = firstItemPosition + spanCount * 5;
                // Example with 20 padded items and pageSize 10: first visible 0 moves to 10 with
                // indicator 1; first visible 10 gives 20, which is past the end, so it wraps to
                // position 0 and indicator 0.
                if (targetPos >= adapter.getItemCount()) {
                    targetPos = 0;
                    nextIndex = 0;
                }
                ((GridLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(targetPos, 0);
                indicator.setCurrentIndex(nextIndex);

                if (getDialog() != null) {
                    if (getDialog().getWindow() != null) {
                        // The flag is true only when the gravity holds every BOTTOM bit; TOP
                        // shares one bit with BOTTOM but not the other, so a top sheet passes
                        // false.
                        ActionBarIcons.updateSystemBars(getDialog().getWindow().getDecorView(), (gravity & Gravity.BOTTOM) == Gravity.BOTTOM);
                    }
                }
            }
            // The next-page item never becomes the result, and the sheet stays open.
            return;
        }
        selectedId = item.getId();
        longPressed = false;
        dismiss();
    }

    private boolean onItemLongClicked(View view, int position) {
        MenuItem item = items.get(position);
        // The next-page item only pages, on release as a click.
        if (item.getId() == 9) {
            return false;
        }
        // A long press sends the same id as a click, but with longPressed true.
        selectedId = item.getId();
        longPressed = true;
        dismiss();
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        closeButton.setOnClickListener(this::onCloseClicked);
        shortcutButton.setOnClickListener(this::onShortcutClicked);
        // Must be set before loadItems, which reads settings throughout.
        this.settings = AppEnvironment.getSettings();

        loadItems(); // 加载菜单数据

        // Columns per page. paginate receives this 5, and the page size below also hard-codes 5,
        // so the values must change together.
        int maxLines = 5;

        // 如果超过最大高度，就显示两行
        if (this.items.size() > maxLines) {
            this.spanCount = 2;
        } else {
            this.spanCount = 1;
        }

        // Runs before the adapter is created, so the adapter sees the padded page order.
        paginateItems(maxLines, spanCount);

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), spanCount, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(null); // 去掉动画
        recyclerView.setHasFixedSize(true); // 优化大小
        ViewUtils.styleList(recyclerView);
        adapter = new MenuItemAdapter(items);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this::onItemClicked);
        adapter.setOnItemLongClickListener(this::onItemLongClicked);

        // After padding, items.size() is a whole multiple of pageSize, so the rounding up is
        // exact; for example, 20 / 10 gives 2 pages.
        int pageSize = spanCount * 5;
        int pageCount = (int) Math.ceil(this.items.size() / (double) pageSize);

        indicator.setIndicatorItemCount(pageCount);
        indicator.setCurrentIndex(0);
        // The snap helper and its listener exist only with more than one page; a single page keeps
        // indicator 0.
        if (pageCount > 1) {
            MenuSnapHelper snapHelper = new MenuSnapHelper(1);
            snapHelper.attachToRecyclerView(recyclerView);

            // 设置监听器
            snapHelper.setOnPositionChangeListener(new MenuSnapHelper.OnPositionChangeListener() {
                @Override
                public void onPositionChanged(int position) {
                    // 根据滚动位置更新索引
                    int currentPage = (int) Math.ceil(position / (double) pageSize);
                    indicator.setCurrentIndex(currentPage);
                }

                @Override
                public void onPositionSelected(int position) {
                    int currentPage = (int) Math.ceil(position / (double) pageSize);
                    indicator.setCurrentIndex(currentPage);
                }
            });
        }
    }

    /**
     * Reorders items so that a horizontal grid, which fills each column top to bottom, shows them
     * row by row. m is columns, n is rows, and output slot (column, row) takes page*m*n + column +
     * row*m. Each page is padded to m*n with placeholders. Example with 12 items, m 5 and n 2:
     * page 0 gives 0,5,1,6,2,7,3,8,4,9; page 1 gives 10, a placeholder, 11, then seven
     * placeholders. With n 1 the order is unchanged and only padding is added.
     */
    public final List<MenuItem> paginate(List<MenuItem> items, int m, int n) {
        if (items == null || items.isEmpty()) {
            return Collections.emptyList();
        }
        int size = items.size();
        int pageSize = m * n; // 每页元素个数
        int pageCount = (int) Math.ceil((double) size / pageSize);
        List<MenuItem> result = new ArrayList<>();
        // 遍历每页（每个 m*n 区块）
        for (int page = 0; page < pageCount; page++) {
            // 遍历页面中的每一列
            for (int column = 0; column < m; column++) {
                // 遍历每一行
                for (int row = 0; row < n; row++) {
                    // 计算当前列和行的索引
                    int index = page * pageSize + column + row * m;
                    if (index < size) {
                        result.add(items.get(index));
                    } else {
                        result.add(MenuItem.placeholder()); // 填空
                    }
                }
            }
        }
        return result;
    }


    /**
     * The padded list is built before clear, so reading from and then clearing the same list does
     * not collide.
     */
    public final void paginateItems(int horizontal, int vertical) {
        List<MenuItem> paginateItems = paginate(this.items, horizontal, vertical);
        this.items.clear();
        this.items.addAll(paginateItems);
    }

    /**
     * Linear search that returns the first item with the id, or null; every caller in loadItems
     * checks for null before use.
     */
    public final MenuItem findItem(int id) {
        for (MenuItem item : this.items) {
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, the field defaults stay in place.
        Bundle bundle = getArguments();
        if (bundle == null) {
            return;
        }

        // Each getter falls back to the current field value when its key is absent.
        this.width = bundle.getInt("width", this.width);

        this.gravity = bundle.getInt("gravity", this.gravity);

        this.url = bundle.getString("url", this.url);

        this.title = bundle.getString("title", this.title);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        // Runs on each start, once the dialog window exists, and writes width, gravity, dim amount
        // and animation straight into the window's attributes.
        final WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = this.width;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = this.gravity;
        final float alpha = 0.2f;
        layoutParams.dimAmount = alpha;
        // Top-anchored sheets take style p, and all others take style o.
        layoutParams.windowAnimations = (layoutParams.gravity & Gravity.TOP) == Gravity.TOP
                ? R.style.p : R.style.o;

        window.setAttributes(layoutParams);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same bit test as in onStart; it decides the vertical order of the parts added below.
        boolean isTop = (this.gravity & Gravity.TOP) == Gravity.TOP;
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        LinearLayout container2 = new ViewBuilder<>(new LinearLayout(getContext()), frameLayoutParams).apply(theView -> {
            theView.setOrientation(LinearLayout.VERTICAL);
        }).build();

        FrameLayout.LayoutParams recyclerViewLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        recyclerView = new ViewBuilder<>(new RecyclerView(getContext()), recyclerViewLayoutParams).topMargin(1, 12).build();
        LinearLayout.LayoutParams indicatorLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        indicator = new ViewBuilder<>(new IndicatorView(getContext()), indicatorLayoutParams).gravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL).topMargin(1, isTop ? 4 : 2).bottomMargin(1, isTop ? 2 : 4).build();
        FrameLayout.LayoutParams controlLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimenUtils.getDimenPx(getContext(), R.dimen.b));
        LinearLayout controlLayout = new ViewBuilder<>(new LinearLayout(getContext()), controlLayoutParams).gravity(Gravity.BOTTOM).apply(theView -> {
            theView.setOrientation(LinearLayout.HORIZONTAL);
        }).build();

        // A Space with weight 3 plus two buttons of weight 1 each means each button takes a fifth
        // of the row width, at the end of the row.
        Space space = (Space) new ViewBuilder<>(new Space(getContext()), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT)).weight(3).build();

        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        this.shortcutButton = new ViewBuilder<>(new ImageView(getContext()), buttonLayoutParams).weight(1).padding(DimenUtils.getDimenPx(getContext(), R.dimen.a)).backgroundResource(R.drawable.r).apply(this::bindStarButton).build();

        this.closeButton = new ViewBuilder<>(new ImageView(getContext()), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT)).weight(1).padding(DimenUtils.getDimenPx(getContext(), R.dimen.a)).backgroundResource(R.drawable.r).apply(this::bindCloseButton).build();

        controlLayout.addView(space);
        controlLayout.addView(shortcutButton);
        controlLayout.addView(closeButton);

        // For a top sheet the button row goes first and the list last, the reverse of the bottom
        // order, so the buttons sit at the screen edge in both cases.
        if (isTop) {
            container2.addView(controlLayout);
            container2.addView(indicator);
            container2.addView(recyclerView);

            // The close icon is rotated 180 degrees only in the top layout.
            closeButton.setRotation(180);
        } else {
            container2.addView(recyclerView);
            container2.addView(indicator);
            container2.addView(controlLayout);
        }
        return container2;
    }

    /**
     * Posts the current choice; setFragmentResult keeps only the latest bundle per key until a
     * listener receives it.
     */
    public final void sendMenuResult() {
        Bundle bundle = new Bundle();
        bundle.putInt("id", selectedId);
        bundle.putBoolean("long_pressed", longPressed);
        getParentFragmentManager().setFragmentResult("menu_result", bundle);
    }

    @Override
    public void onStop() {
        // Sent on every stop, not only after an item click, so closing the sheet or any other stop
        // posts id 0 unless a choice was made.
        sendMenuResult();
        super.onStop();
    }

    /**
     * Rebuilds items from the id array in settings, then adjusts the state of each known item
     * found by id. It reads settings and url, so settings must be assigned first; a null url is
     * passed to the Crypto and lookup calls as is.
     */
    public final void loadItems() {
        items.clear();
        int[] hiddenMenus = this.settings.getHiddenMenus();
        Set<Integer> idSet = new HashSet<>();
        for (int id : hiddenMenus) {
            // Repeated ids are skipped, so [1, 7, 1] yields items 1 and 7. Unknown ids each still
            // add a blank item, because the check uses the id from settings, not the one the
            // factory returns.
            if (idSet.contains(id)) {
                continue;
            }
            idSet.add(id);
            MenuItem item = MenuItemFactory.createMenuItem(getContext(), id);
            items.add(item);
        }

        MenuItem autoScrollItem = findItem(1);
        if (null != autoScrollItem) {
            autoScrollItem.setChecked(settings.isRunning());
            // The description picks one of two format strings by checked state and inserts the
            // item's title string; later items repeat this pattern.
            autoScrollItem.setDescription(getString(autoScrollItem.isChecked() ? R.string.j1 : R.string.j0, getString(R.string.menu_auto_scroll)));
        }

        MenuItem multiWindowItem = findItem(5);
        if (null != multiWindowItem) {
            boolean open = settings.getExtendedFlags().isMultiWindowEnabled();
            multiWindowItem.setChecked(open);
            multiWindowItem.setDescription(getString(multiWindowItem.isChecked() ? R.string.j1 : R.string.j0, getString(R.string.a2)));
        }

        MenuItem bookmarksItem = findItem(7);
        if (null != bookmarksItem) {
            // The url is looked up as is; when a bookmark matches, the title and description both
            // switch to the other string.
            boolean isBookmarked = AppEnvironment.getBookmarks().find(this.url) != null;
            bookmarksItem.setTitle(getString(isBookmarked ? R.string.cg : R.string.a));
            bookmarksItem.setChecked(isBookmarked);
            bookmarksItem.setDescription(getString(!bookmarksItem.isChecked() ? R.string.a : R.string.cg));
        }

        MenuItem fxFilterItem = findItem(8);
        if (null != fxFilterItem) {
            // Checked ("JavaScript: on") while the filter lets JavaScript run.
            fxFilterItem.setChecked(!settings.getExtendedFlags().isJsFilterEnabled());
            fxFilterItem.setDescription(getString(fxFilterItem.isChecked() ? R.string.j1 : R.string.j0, getString(R.string.ac)));
        }

        // 密码库创建按钮
        MenuItem userLoginsItem = findItem(12);
        if (null != userLoginsItem) {
            userLoginsItem.setEnabled(!Crypto.isLocalUrl(url));
        }

        // 密码库选择
        MenuItem userSelectLoginsItem = findItem(14);
        if (null != userSelectLoginsItem) {
            userSelectLoginsItem.setEnabled(Crypto.isHttpUrl(url));
        }

        // 重新填充密码
        MenuItem refillUserLoginsItem = findItem(15);
        if (null != refillUserLoginsItem) {
            boolean enable = Crypto.isHttpUrl(url);
            // From API 21 a local url also enables the item; below that, only an http url does.
            if (Build.VERSION.SDK_INT >= 21) {
                enable = enable || Crypto.isLocalUrl(url);
            }
            refillUserLoginsItem.setEnabled(enable);
        }

        // 全屏设置
        MenuItem fullscreenItem = findItem(16);
        if (null != fullscreenItem) {
            fullscreenItem.setChecked(settings.isFullscreen());
            fullscreenItem.setDescription(getString(fullscreenItem.isChecked() ? R.string.j1 : R.string.j0, getString(R.string.a0)));
        }

        MenuItem nightModeItem = findItem(17);
        if (null != nightModeItem) {
            FeatureFlags extendedFlags = settings.getExtendedFlags();
            // Checked when night mode is on or following the system is off. The title checks night
            // mode first, then not following the system, then falls back to the default string.
            boolean checked = extendedFlags.isNightMode() || !extendedFlags.isFollowSystem();
            nightModeItem.setTitle(getString(extendedFlags.isNightMode() ? R.string.id : !extendedFlags.isFollowSystem() ? R.string.ie : R.string.night_mode));
            nightModeItem.setChecked(checked);
        }

        MenuItem tabNumItem = findItem(19);
        if (null != tabNumItem) {
            // Checked when a user agent is set. The description is only replaced when checked.
            tabNumItem.setChecked(settings.getUserAgentId() != 0);
            if (tabNumItem.isChecked()) {
                tabNumItem.setDescription(getString(R.string.j3, getString(R.string.b8)));
            }
        }

        // 站点设置
        MenuItem siteSettingsItem = findItem(26);
        if (null != siteSettingsItem) {
            String domain = Crypto.getHost(url);
            // An empty host skips the record lookup; the item is checked only when a record exists
            // and is customized.
            SiteRecord record = TextUtils2.isEmpty(domain) ? null : AppEnvironment.getSiteRecords().find(domain);
            siteSettingsItem.setChecked(record != null && record.isCustomized());
            siteSettingsItem.setDescription(getString(siteSettingsItem.isChecked() ? R.string.j1 : R.string.j0, getString(R.string.or)));
        }

        // 恢复网页
        MenuItem restorePageItem = findItem(27);
        if (null != restorePageItem) {
            boolean enabled = Crypto.isHttpUrl(url);
            // The && chain stops at the first false, so the exclusion check and the page store
            // lookup run only for http urls with the feature on; the result sets checked, not
            // enabled.
            enabled = enabled && settings.getExtendedFlags().isRestorePageEnabled() &&
                    !AdBlockManager.getInstance().isExcluded(url);
            enabled = enabled && AppServices.getHtmlFetch().getPageStore().contains(url);
            restorePageItem.setChecked(enabled);
            restorePageItem.setDescription(getString(restorePageItem.isChecked() ? R.string.j1 : R.string.j0, getString(R.string.og)));
        }

        //排序
        MenuItem sortItem = findItem(29);
        if (null != sortItem) {
            // Checked whenever the sort order is not 100; the description always uses the same
            // format string.
            sortItem.setChecked(settings.getSortOrder() != 100);
            sortItem.setEnabled(!Crypto.isLocalUrl(url));
            sortItem.setDescription(getString(R.string.j3, getString(R.string.ou)));
        }

        MenuItem formatItem = findItem(30);
        if (null != formatItem) {
            int mode = settings.getFormatMode();
            // Shifted down by one: a stored mode of 1 becomes 0, which keeps the plain title and
            // leaves the item unchecked; a stored 3 becomes index 2 into the string array, and the
            // item is checked.
            mode = mode - 1;
            if (mode == 0) {
                formatItem.setTitle(getString(R.string.m2));
                formatItem.setChecked(false);
            } else {
                formatItem.setTitle(ResourceUtils.getStringArrayItem(getContext(), R.array.h, mode));
                formatItem.setChecked(true);
            }
        }

        MenuItem adBlockItem = findItem(28);
        if (null != adBlockItem) {
            boolean opened = settings.getExtendedFlags().isAdBlockEnabled();
            adBlockItem.setChecked(opened);
            adBlockItem.setDescription(getString(adBlockItem.isChecked() ? R.string.j1 : R.string.j0, getString(R.string.ca)));
        }

        MenuItem readModeItem = findItem(32);
        if (null != readModeItem) {
            boolean opened = UrlChecker.isLocalPage(getContext(), url);
            readModeItem.setEnabled(!opened);
        }

        MenuItem adBlockZoneItem = findItem(23);
        if (null != adBlockZoneItem) {
            boolean available = settings.getExtendedFlags().isAdBlockEnabled();
            // Enabled only with ad block on, its zone setting on and an http url.
            available = available && settings.getExtendedFlags().isAdBlockZoneEnabled() &&
                    Crypto.isHttpUrl(url);
            adBlockZoneItem.setEnabled(available);
        }

        MenuItem grayModeItem = findItem(33);
        if (null != grayModeItem) {
            // KITKAT is API 19, so below it the item is always disabled; local pages disable it
            // too.
            boolean available = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
            available = available && !UrlChecker.isLocalPage(getContext(), url);
            grayModeItem.setEnabled(available);
        }
    }
}
