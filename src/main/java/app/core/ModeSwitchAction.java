/*
 * A no-argument action that casts a vote on one Hazard through HazardClient.voteHazard and then
 * runs the callback.
 */
package app.core;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

		public final class ModeSwitchAction implements Function0 {
			public final int mode;
			public final Hazard hazard;
			public final Function0 callback;

			public ModeSwitchAction(Hazard hazard, Function0 callback, int mode) {
				this.mode = mode;
				this.hazard = hazard;
				this.callback = callback;
			}

			@Override
			public final Object invoke() {
				// Mode 1 votes true; mode 0 and every other mode vote false. The callback runs
				// only after voteHazard returns, so an exception there skips it.
				switch (this.mode) {
					case 0: {
						Unit unit = Unit.INSTANCE;
						HazardClient.voteHazard(hazard, false);
						callback.invoke();
						return unit;
					}
					case 1: {
						Unit unit2 = Unit.INSTANCE;
						HazardClient.voteHazard(hazard, true);
						callback.invoke();
						return unit2;
					}
					default: {
						Unit unit3 = Unit.INSTANCE;
						HazardClient.voteHazard(hazard, false);
						callback.invoke();
						return unit3;
					}
				}
			}
		}
