/*
 * Returns a different kind of value per caseIndex. Cases 0 and 1 synthesize 16-bit PCM tones as
 * short arrays, case 2 makes a new Compose state holding "main", case 3 clears HazardClient's
 * passed report, and the rest do nothing.
 */
package app.core;

public final class ToneOrNavAction implements kotlin.jvm.functions.Function0 {
    public final int caseIndex;

    public ToneOrNavAction(int caseIndex) {
        this.caseIndex = caseIndex;
    }


    @Override
    public final Object invoke() {
        switch (this.caseIndex) {
            case 0:
                // 0.420 × 22050 evaluates to 9261 samples; below, t treats index i as seconds at
                // 22050 samples per second.
                int n = (int)(0.420 * 22050); // 420 ms
                short[] pcm = new short[n];
                for (int i = 0; i < n; i++) {
                    double t = (double)i / (double)22050;
                    double f1 = 880.0, f2 = 660.0;
                    double f = (t < 0.17) ? f1 : f2;
                    // At 0.17 s the pitch drops from 880 to 660 Hz and the envelope restarts from
                    // zero, giving two separate notes.
                    double env = 1.0 - Math.exp((t < 0.17 ? -t : -(t - 0.17)) * 120.0); // быстрый атак
                    env *= Math.exp((t < 0.17 ? -t : -(t - 0.17)) * 9.0); // затухание
                    double s = 0.8 * Math.sin(2.0 * Math.PI * f * t)
                            + 0.15 * Math.sin(2.0 * Math.PI * (2.0 * f) * t);
                    // Peak |s| is 0.95 and env stays below 1, so the value stays under about 0.52
                    // of Short.MAX_VALUE and the cast never overflows.
                    pcm[i] = (short)(s * env * 0.55 * Short.MAX_VALUE);
                }
                return pcm;
            case 1:
                // 0.110 × 22050 is 2425.5, which the cast truncates to 2425 samples.
                int n2 = (int)(0.110 * 22050); // 110 ms
                short[] pcm2 = new short[n2];
                double f0 = 1320.0;
                for (int i = 0; i < n2; i++) {
                    double t = (double)i / (double)22050;
                    double env = 1.0 - Math.exp(-t * 400.0);   // быстрый атак
                    env *= Math.exp(-t * 18.0);                // затухание
                    double s = Math.sin(2.0 * Math.PI * f0 * t) * 0.35;
                    pcm2[i] = (short)(s * env * Short.MAX_VALUE);
                }
                return pcm2;
            case 2:
                return androidx.compose.runtime.SnapshotStateKt.mutableStateOf("main", androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
            case 3:
                HazardClient.INSTANCE.getPassedReport().setValue(null);
                return kotlin.Unit.INSTANCE;
            default:
                return kotlin.Unit.INSTANCE;
        }
    }
}
