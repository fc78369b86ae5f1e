/*
 * Runs one of four actions chosen by caseIndex on a single stored payload. They are: requesting
 * location permissions, plus notifications on newer Android, through a launcher; undoing a report
 * by its cid; handing back the payload Float unchanged; or sending a chat item through
 * PttRecorder. Every case except 2 returns Unit.
 */
package app.core;

import androidx.activity.result.ActivityResultLauncher;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

import android.os.Build;

import java.util.Collection;

public final class PermissionAction implements Function0 {
    public final int caseIndex;
    public final Object payload;

    public PermissionAction(int caseIndex, Object payload) {
        this.caseIndex = caseIndex;
        this.payload = payload;
    }


    /**
     * The payload type must match caseIndex: an ActivityResultLauncher for 0, RecentReport for 1, Float for 2, ChatItem
     * for any other value. A mismatch throws ClassCastException.
     */
    @Override
    public final Object invoke() {
        switch (this.caseIndex) {
            case 0:
                Collection permissions = CollectionsKt.mutableListOf(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"});
                // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions
                // launch with just the two location permissions.
                if (Build.VERSION.SDK_INT >= 33) permissions.add("android.permission.POST_NOTIFICATIONS");
                // The String[] seed makes the array's runtime type String[] even though the
                // variable is declared Object[].
                Object[] arr = permissions.toArray(new String[0]);
                ((ActivityResultLauncher) this.payload).launch(arr);
                Unit acc = Unit.INSTANCE;
                return acc;
            case 1:
                HazardClient.undoReport(((RecentReport) this.payload).cid);
                Unit acc2 = Unit.INSTANCE;
                return acc2;
            case 2:
                Float value = (Float) this.payload;
                return value;
            default:
                PttRecorder.sendMessage((ChatItem) this.payload);
                Unit acc3 = Unit.INSTANCE;
                return acc3;
        }
    }
}
