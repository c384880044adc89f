/*
 * Shows the sentences of the first playlist item in a list, highlights the one being read and
 * sends play, pause and seek commands to the read-aloud service through ReadAloudCommands. A
 * listener on the shared ReadAloudManager moves the highlight and the play icon as the manager
 * reports changes. Previous and next presses gather in pendingIndex and are applied once 300 ms
 * pass with no further press. Automatic scrolling is held back by pauseUntil after a manual drag
 * or a long press. A speed bar stores a new rate and restarts the current sentence when released.
 */
package h.a.v.readaloud;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import browser.centent.com.R;

import support.common.view.recycler.DataAdapter;
import lib.common.ui.recycler.ItemLayouts;
import lib.common.ui.recycler.RecyclerAdapter;
import support.common.view.recycler.SimpleViewHolder;
import lib.support.ui.util.ActionBarIcons;
import lib.support.ui.util.DimenUtils;
import lib.common.ui.util.ThemeUtils;
import lib.support.ui.util.ToastUtils;

import app.browser.env.AppEnvironment;
import app.settings2.BrowserSettings;
import app.browser.ui.BaseContainerFragment;
import app.script.rules.ViewUtils;
import app.browser.ui.util.TextSizeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Simple dialog for displaying ReadAloud controls.
 */
public class ReadAloudDialogFragment extends BaseContainerFragment {

  /**
   * Backs the sentence list; each row reads currentIndex when bound to decide its style.
   */
  public DataAdapter<String> textAdapter;
  public RecyclerView list;

  public ReadAloudManager manager;
  public ReadAloudListener listener;
  public BrowserSettings settings;

  /**
   * Id of the item shown; it stays null until loadContent finds a playlist.
   */
  public String currentId = null;
  /**
   * Row that is highlighted and scrolled to; it starts at 0.
   */
  public int currentIndex;

  /**
   * Used only for the delayed seek, so clearing all its messages cancels a pending seek.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * Scroll guard in elapsedRealtime milliseconds. It is -1 while the user drags the list, a future
   * time while scrolling must wait, and 0 or a past time when scrolling is free.
   */
  public long pauseUntil;
  /**
   * Target of a seek not yet sent to the service; -1 means no seek is in progress.
   */
  public int pendingIndex = -1;

  public static ReadAloudDialogFragment newInstance() {
    ReadAloudDialogFragment dialog = new ReadAloudDialogFragment();
    return dialog;
  }


  /**
   * User clicked on the play or pause (single-button) icon.
   *
   * @param v v
   */
  private void onPlayClicked(View v) {
    togglePlay();
  }

  private void onPrevClicked(View v) {
    seekBackward();
  }

  private void onNextClicked(View v) {
    seekForward();
  }

  /**
   * Holds auto-scroll for 3 s so the list stays on the pressed sentence. It then passes that
   * sentence's text, or null when the item is gone, to ToastUtils.copyIfPresent.
   */
  private boolean onSentenceLongClicked(View v, final int position) {
    // Do not scroll for some time.
    pauseUntil = SystemClock.elapsedRealtime() + 3000; // 3 seconds
    ReadAloudItem item = manager.findById(currentId);

    String selection = item == null ? null : item.getText(position);
    ToastUtils.copyIfPresent(requireContext(), selection, R.string.t4);

    return true;
  }

  private void onSentenceClicked(View v, final int position) {
    playAt(position);
  }

  /**
   * Showing the bar hides the previous, next and play buttons and the d2 view, and draws the label
   * bold in the highlight colour. The next call reverses all of it.
   */
  private void toggleSpeedBar(SeekBar speedBar, TextView speedText, View view) {

    boolean shouldBeVisible = speedBar.getVisibility() == View.GONE;
    if (shouldBeVisible) {
      speedBar.setVisibility(View.VISIBLE);
      speedText.setTypeface(Typeface.DEFAULT_BOLD);
      speedText.setTextColor(DimenUtils.getColor(requireContext(), R.color.p));
      requireView().findViewById(R.id.c6)
          .setVisibility(View.GONE);
      requireView().findViewById(R.id.bx)
          .setVisibility(View.GONE);
      requireView().findViewById(R.id.c4)
          .setVisibility(View.GONE);
      requireView().findViewById(R.id.d2)
          .setVisibility(View.GONE);
    } else {
      speedBar.setVisibility(View.GONE);
      speedText.setTypeface(Typeface.DEFAULT);
      speedText.setTextColor(TextSizeUtils.getTextColor(requireContext()));
      requireView().findViewById(R.id.c6)
          .setVisibility(View.VISIBLE);
      requireView().findViewById(R.id.bx)
          .setVisibility(View.VISIBLE);
      requireView().findViewById(R.id.c4)
          .setVisibility(View.VISIBLE);
      requireView().findViewById(R.id.d2)
          .setVisibility(View.VISIBLE);
    }
  }

  private void smoothScrollToCurrent() {
    list.smoothScrollToPosition(currentIndex);
  }

  private void scrollToCurrent() {
    list.scrollToPosition(currentIndex);
  }

  @Override
  public void onDestroyView() {
    // Clear pending handler calls.
    handler.removeCallbacksAndMessages(null);
    manager.removeListener(listener);
    super.onDestroyView();
  }

  /**
   * The texts are copied into a new list before reaching the adapter, and the highlight jumps to
   * the item's saved index without animation.
   */
  public final void loadContent() {
    List<ReadAloudItem> playlist = manager.getPlaylist();
    if (playlist.isEmpty()) {
      // No playlist.
      setEmptyState(true);
      return;
    }

    // Currently only display the top-most item from the playlist.
    ReadAloudItem item = playlist.get(0);

    // A finished item is shown as not playing even if its playing flag is still set.
    updatePlayIcon(!item.isFinished() && item.isPlaying());
    currentId = item.getId();

    if (item.getTexts() != null) {
      textAdapter.setItems(new ArrayList<>(item.getTexts()));
      setCurrentIndex(item.getIndex(), false);
    }
    // An item whose text list is null also gets the empty view.
    boolean isEmpty = item.getTexts() == null || item.getTexts().isEmpty();
    setEmptyState(isEmpty);
  }

  /**
   * Does nothing before the view exists. Otherwise it shows ee and hides cg and the sentence list,
   * or the reverse.
   */
  public final void setEmptyState(boolean isEmpty) {
    View root = getView();
    if (root == null) {
      return;
    }
    root.findViewById(R.id.ee)
        .setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    root.findViewById(R.id.cg)
        .setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    root.findViewById(R.id.d1)
        .setVisibility(isEmpty ? View.GONE : View.VISIBLE);
  }

  /**
   * Pause is sent without an id. A finished item is rewound on the object returned by the manager
   * before play is sent, so reading starts from the first sentence.
   */
  public final void togglePlay() {
    ReadAloudItem item = manager.findById(currentId);
    if (item == null) {
      // No item.
      return;
    }

    if (item.isPlaying()) {
      ReadAloudCommands.sendPause(requireContext(), null);
    } else {
      if (item.isFinished()) {
        // Reset to initial chunk.
        item.setIndex(0);
      }
      ReadAloudCommands.sendPlay(requireContext(), item.getId());
    }
  }

  /**
   * Clamps the gathered seek into the item's sentence range and clears pauseUntil so the next
   * highlight change scrolls at once. It then sends play from there. Example: with 10 sentences, a
   * pendingIndex of 12 plays sentence 9. Resetting pendingIndex to -1 lets manager updates drive
   * the highlight again.
   */
  public final void applyPendingIndex() {
    ReadAloudItem item = manager.findById(currentId);
    if (item == null || item.getTexts() == null || item.getTexts().isEmpty()) {
      return;
    }

    pauseUntil = 0;
    final int targetIndex =
        Math.max(0, Math.min(item.getTexts().size() - 1, pendingIndex));
    playAt(targetIndex);
    pendingIndex = -1;
  }


  /**
   * The first press starts from the highlighted row, and later presses within 300 ms build on
   * pendingIndex. Example: from row 5, three quick presses highlight 6, 7 and 8, and 300 ms after
   * the last one sentence 8 is played. No upper bound is applied here; applyPendingIndex clamps
   * it.
   */
  public final void seekForward() {
    if (pendingIndex < 0) {
      pendingIndex = currentIndex;
    }
    // Move forward.
    pendingIndex++;
    // Update selection for user feedback.
    setCurrentIndex(pendingIndex, true);

    // Clear pending handler calls.
    handler.removeCallbacksAndMessages(null);
    // Delay before applying user requested changes.
    handler.postDelayed(this::applyPendingIndex, 300); // 300 ms
  }

  /**
   * Works like seekForward, but the index is floored at 0. Pressing at row 0 keeps row 0 and still
   * restarts that sentence after the delay.
   */
  public final void seekBackward() {
    if (pendingIndex < 0) {
      pendingIndex = currentIndex;
    }
    // Update for backward, but do not accept negative index.
    pendingIndex = Math.max(0, pendingIndex - 1);
    // Update selection for user feedback.
    setCurrentIndex(pendingIndex, true);

    // Clear pending handler calls.
    handler.removeCallbacksAndMessages(null);
    // Delay before applying user requested changes.
    handler.postDelayed(this::applyPendingIndex, 300); // 300 ms
  }

  public final void playAt(int position) {
    ReadAloudCommands.sendPlayAt(requireContext(), currentId, position);
  }

  /**
   * Both the old and new rows are rebound so the bold highlight moves. Indexes outside the
   * adapter's range are stored but neither rebound nor scrolled to. Scrolling is posted to the
   * list rather than done at once, and only when pauseUntil is not -1 and has passed. A value of 0
   * always passes.
   */
  public final void setCurrentIndex(int currentIndex, boolean smoothScroll) {
    if (currentIndex == this.currentIndex) {
      return;
    }

    // Update selected item.
    int previousIndex = this.currentIndex;
    this.currentIndex = currentIndex;

    // Refresh representation of previous selected item.
    if (previousIndex >= 0 && previousIndex < textAdapter.getItemCount()) {
      textAdapter.notifyItemChanged(previousIndex);
    }

    if (this.currentIndex >= 0 && this.currentIndex < textAdapter.getItemCount()) {
      // Update representation for the newly selected item.
      textAdapter.notifyItemChanged(this.currentIndex);

      // Scroll to selected element if not paused.
      if (pauseUntil >= 0
          && SystemClock.elapsedRealtime() > pauseUntil) {
        list.post(smoothScroll ? this::smoothScrollToCurrent : this::scrollToCurrent);
      }
    }
  }

  /**
   * Picks the drawable and content description from isPlaying; it does nothing without a view.
   */
  public final void updatePlayIcon(boolean isPlaying) {
    View root = getView();
    if (root == null) {
      return;
    }
    ImageView play = root.findViewById(R.id.c4);
    play.setImageResource(isPlaying
        ? R.drawable.co : R.drawable.cp);
    play.setContentDescription(
        getString(isPlaying ? R.string.fh : R.string.fi));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(
        R.layout.j,
        container, false);
    return root;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The manager is a single shared instance built from the application context, so this dialog
    // sees the same playlist as other callers.
    manager = ReadAloudManagerImpl.getInstance(requireContext());
    settings = AppEnvironment.getSettings();
  }

  @Override
  public void onResume() {
    Context context = requireContext();

    super.onResume();
    // Width and height are both 4/5 of the screen width, capped at 450 dp and 600 dp. Example: a
    // 1080 px screen at 3 px per dp gives 864 px for both, since the caps are 1350 and 1800 px.
    int width = Math.min(ActionBarIcons.getScreenWidth(context) * 4 / 5, ActionBarIcons.dpToPx(context, 450));
    int height = Math.min(ActionBarIcons.getScreenWidth(context) * 4 / 5, ActionBarIcons.dpToPx(context, 600));
    if (getDialog() != null && getDialog().getWindow() != null) {
      getDialog().getWindow().setLayout(width, height);
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    list = view.findViewById(R.id.d1);

    // Build adapter.
    (textAdapter = new RecyclerAdapter<String>(
        ItemLayouts.textItem(), Collections.emptyList()) {
      @Override
      public void onItemViewCreated(View root) {
        ((TextView) root).setGravity(Gravity.CENTER);
      }

      @Override
      public void onBindItem(SimpleViewHolder holder, String item, final int position) {
        TextView text = ((TextView) holder.itemView);
        text.setText(item);
        // The row matching currentIndex at bind time is bold and drawn in colour p; the others use
        // the theme colour a6.
        boolean isSelected = position == getCurrentIndex(ReadAloudDialogFragment.this);
        text.setTypeface(isSelected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        final int horizontalPadding = ActionBarIcons.dpToPx(requireContext(), 16);
        final int verticalPadding = ActionBarIcons.dpToPx(requireContext(), 8);
        text.setPadding(horizontalPadding, verticalPadding,
            horizontalPadding, verticalPadding);
        text.setSingleLine(false);
        Context context =  holder.getContext();
        text.setTextColor(isSelected
            ? DimenUtils.getColor(context, R.color.p)
            : ThemeUtils.resolveColor(context, R.attr.a6));
      }
    }).setOnItemClickListener(this::onSentenceClicked);
    textAdapter.setOnItemLongClickListener(this::onSentenceLongClicked);

    // Set content and scroll state.
    list.setLayoutManager(new LinearLayoutManager(requireContext()));
    ViewUtils.styleScrollBar(list);
    ViewUtils.styleEdgeEffect(list);
    // With no item animator, notifyItemChanged rebinds rows at once instead of animating the
    // change.
    list.setItemAnimator(null);
    list.setAdapter(textAdapter);

    list.addOnScrollListener(new RecyclerView.OnScrollListener(){
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        switch (newState) {
          case RecyclerView.SCROLL_STATE_DRAGGING: // dragging
            // User is scrolling by hand, stop auto scrolling.
            setPauseUntil(ReadAloudDialogFragment.this, -1);
            break;
          case RecyclerView.SCROLL_STATE_IDLE: // idle
            // Resume auto-scroll 3 seconds after the user stopped dragging.
            if (getPauseUntil(ReadAloudDialogFragment.this) != -1) {
              return;
            }
            setPauseUntil(ReadAloudDialogFragment.this,
                SystemClock.elapsedRealtime() + 3000); // 3 seconds
            break;
        }
      }
    });

    // Set listener for playlist and item update.
    manager.addListener(listener = new ReadAloudListener() {
      @Override
      public void onChanged(ReadAloudItem item) {
        if (getCurrentId(ReadAloudDialogFragment.this) != null
            && getCurrentId(ReadAloudDialogFragment.this).equals(item.getId())
            && getPendingIndex(ReadAloudDialogFragment.this) < 0  /* User not seeking yet */) {
          applySelection(ReadAloudDialogFragment.this, item.getIndex(), true);
        }

        if (getView() != null) {
          // Update play state in UI.
          boolean isPlaying = !item.isFinished() && item.isPlaying();
          applyPlayState(ReadAloudDialogFragment.this, isPlaying);
        }
      }
    });

    // Bind play controls.
    view.findViewById(R.id.c6)
        .setOnClickListener(this::onPrevClicked);
    view.findViewById(R.id.bx)
        .setOnClickListener(this::onNextClicked);
    view.findViewById(R.id.c4)
        .setOnClickListener(this::onPlayClicked);
    final TextView speedText = view.findViewById(R.id.ew);
    final SeekBar speedBar = view.findViewById(R.id.d4);
    speedText.setOnClickListener(view1 -> toggleSpeedBar(speedBar, speedText, view1));

    // Progress p maps to a rate of (p + 1) × 0.25, so 0 to 13 covers 0.25x to 3.5x. The stored
    // rate maps back by the inverse: 1.0 gives progress 3, and rates below 0.5 all give progress
    // 0.
    speedBar.setMax(13);
    float speed = settings.getZoomFactor();
    speedBar.setProgress(Math.max(0, (int) (speed / .25f) - 1));
    speedText.setText(String.format(Locale.ROOT, "%.2fx", speed));
    speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        speedText.setText(String.format(Locale.ROOT, "%.2fx", (progress + 1) * .25f));
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // The rate is saved and passed to the speech engine only on release. If the item is
        // playing, the current sentence is sent again so reading resumes there with the new rate.
        float speed = (seekBar.getProgress() + 1) * .25f;
        getSettings(ReadAloudDialogFragment.this).setZoomFactorValue(speed);
        getManager(ReadAloudDialogFragment.this).getSpeechEngine()
            .setSpeechRate(speed);

        // Replay when playing
        ReadAloudItem item = getManager(ReadAloudDialogFragment.this)
            .findById(getCurrentId(ReadAloudDialogFragment.this));
        if (item != null && item.isPlaying()) {
          playFrom(ReadAloudDialogFragment.this, getCurrentIndex(ReadAloudDialogFragment.this));
        }
      }
    });

    // Runs after the listener is registered, so changes reported after this first load still reach
    // the dialog.
    loadContent();
  }

  /**
   * Static accessors let the anonymous adapter, scroll, manager and seek bar callbacks reach the
   * fragment's fields and methods.
   */
  public static String getCurrentId(ReadAloudDialogFragment self) {
    return self.currentId;
  }

  public static int getCurrentIndex(ReadAloudDialogFragment self) {
    return self.currentIndex;
  }

  public static int getPendingIndex(ReadAloudDialogFragment self) {
    return self.pendingIndex;
  }

  public static long getPauseUntil(ReadAloudDialogFragment self) {
    return self.pauseUntil;
  }

  public static long setPauseUntil(ReadAloudDialogFragment self, long pauseUntil) {
    return self.pauseUntil = pauseUntil;
  }

  public static void applySelection(ReadAloudDialogFragment self, int start, boolean shouldScroll) {
    self.setCurrentIndex(start, shouldScroll);
  }

  public static void applyPlayState(ReadAloudDialogFragment self, boolean isPlaying) {
    self.updatePlayIcon(isPlaying);
  }

  public static BrowserSettings getSettings(ReadAloudDialogFragment self) {
    return self.settings;
  }

  public static ReadAloudManager getManager(ReadAloudDialogFragment self) {
    return self.manager;
  }

  public static void playFrom(ReadAloudDialogFragment self, int start) {
    self.playAt(start);
  }

}
