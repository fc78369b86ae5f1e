/*
 * Votes on the stored Hazard when invoked: caseIndex 0 calls HazardClient.voteHazard with true,
 * and every other value, negative or large, calls it with false.
 */
package app.core;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ItemAction implements Function0 {
    public final Hazard item;
    public final int caseIndex;

    public ItemAction(Hazard item, int caseIndex) {
        this.caseIndex = caseIndex;
        this.item = item;
    }

    @Override
    public final Object invoke() {
        switch (this.caseIndex) {
            case 0:
                HazardClient.voteHazard(this.item, true);
                return Unit.INSTANCE;
            default:
                HazardClient.voteHazard(this.item, false);
                return Unit.INSTANCE;
        }
    }
}
