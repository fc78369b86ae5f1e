package app.core;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import java.util.List;

import net.prinobex.supermap.MainActivity;

// Перекомпоновка MainActivity.SegmentPicker с сохранёнными аргументами.
public final class ActivityCallAction implements Function2 {
    public final MainActivity activity;
    public final List items;
    public final int index;
    public final Function1 onResult;
    public final int flags;

    public ActivityCallAction(MainActivity activity, List items, int index, Function1 onResult, int flags) {
        this.activity = activity;
        this.items = items;
        this.index = index;
        this.onResult = onResult;
        this.flags = flags;
    }

    /**
     * p1 must be a Composer and p2 an Integer, or the casts throw. p2's value is unused. flags with
     * bit 0 set go through updateChangedFlags before SegmentPicker.
     */
    @Override
    public final Object invoke(Object p1, Object p2) {
        ((Integer)p2).intValue();
        int changed = flags;
        int updatedFlags = RecomposeScopeImplKt.updateChangedFlags(changed | 1);
        this.activity.SegmentPicker(items, index, onResult, (Composer)p1, updatedFlags);
        return Unit.INSTANCE;
    }
}
