/*
 * Passes the context and the decorOf lookup, int to ItemDecor, straight to DividerDecoration and
 * adds no behaviour of its own.
 */
package lib.ui.kit.list.decoration;

import android.content.Context;

import java.util.function.IntFunction;

import base.kit.ui.recycler.decoration.DividerDecoration;
import lib.ui.kit.list.ItemDecor;

/** The offline list's name for {@link DividerDecoration}: a line under the last row of each group. */
public class GroupDecoration extends DividerDecoration {
    public GroupDecoration(Context context, IntFunction<? extends ItemDecor> decorOf) {
        super(context, decorOf);
    }
}
