package app.core;

import m2.n_2;
import net.prinobex.supermap.MainActivity;

		/**
		 * Votes on the captured hazard, then runs the callback.
		 */
		public final class ModeSwitchAction implements z2.a {
			public final int mode;
			public final Hazard book;
			public final z2.a callback;

			public ModeSwitchAction(Hazard hazard, z2.a callback, int mode) {
				this.mode = mode;
				this.book = hazard;
				this.callback = callback;
			}

			@Override
			public final Object invoke() {
				// Mode 1 votes true. Mode 0 and every other mode vote false. The callback always
				// runs after the vote.
				switch (this.mode) {
					case 0: {
						n_2 unit = n_2.a;
						int tab = MainActivity.DEFAULT_TAB;
						HazardClient.voteHazard(book, false);
						callback.invoke();
						return unit;
					}
					case 1: {
						n_2 unit2 = n_2.a;
						int tab = MainActivity.DEFAULT_TAB;
						HazardClient.voteHazard(book, true);
						callback.invoke();
						return unit2;
					}
					default: {
						n_2 unit3 = n_2.a;
						int tab = MainActivity.DEFAULT_TAB;
						HazardClient.voteHazard(book, false);
						callback.invoke();
						return unit3;
					}
				}
			}
		}
