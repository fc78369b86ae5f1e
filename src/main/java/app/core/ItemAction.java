package app.core;

public final class ItemAction implements z2.a {
    public final Hazard item;
    public final int caseIndex;

    public ItemAction(Hazard item, int caseIndex) {
        this.caseIndex = caseIndex;
        this.item = item;
    }

    @Override
    public final Object invoke() {
        // caseIndex 0 votes true for item; every other value votes false.
        switch (this.caseIndex) {
            case 0:
                HazardClient.voteHazard(this.item, true);
                m2.n_2 acc0 = m2.n_2.a;
                return acc0;
            default:
                HazardClient.voteHazard(this.item, false);
                m2.n_2 acc = m2.n_2.a;
                return acc;
        }
    }
}
