package app.core;

import java.util.List;

import net.prinobex.supermap.MainActivity;

// Перекомпоновка MainActivity.SegmentPicker с сохранёнными аргументами.
public final class ActivityCallAction implements z2.e_2 {
    public final MainActivity activity;
    public final List items;
    public final int index;
    public final z2.c_2 onResult;
    public final int flags;

    public ActivityCallAction(MainActivity activity, List items, int index, z2.c_2 onResult, int flags) {
        this.activity = activity;
        this.items = items;
        this.index = index;
        this.onResult = onResult;
        this.flags = flags;
    }

    /**
     * p1 must be an H.q_2 and p2 an Integer, or the casts throw. p2's value is unused. flags with
     * bit 0 set go through H.d_2.Z before SegmentPicker.
     */
    @Override
    public final Object invoke(Object p1, Object p2) {
        ((Integer)p2).intValue();
        int changed = flags;
        int updatedFlags = H.d_2.Z(changed | 1);
        this.activity.SegmentPicker(items, index, onResult, (H.q_2)p1, updatedFlags);
        return m2.n_2.a;
    }
}
