package app.core;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;
import net.prinobex.supermap.MainActivity;

		/**
		 * Votes on the captured hazard, then runs the callback.
		 */
		public final class ModeSwitchAction implements Function0 {
			public final int mode;
			public final Hazard book;
			public final Function0 callback;

			public ModeSwitchAction(Hazard hazard, Function0 callback, int mode) {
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
						Unit unit = Unit.INSTANCE;
						int tab = MainActivity.DEFAULT_TAB;
						HazardClient.voteHazard(book, false);
						callback.invoke();
						return unit;
					}
					case 1: {
						Unit unit2 = Unit.INSTANCE;
						int tab = MainActivity.DEFAULT_TAB;
						HazardClient.voteHazard(book, true);
						callback.invoke();
						return unit2;
					}
					default: {
						Unit unit3 = Unit.INSTANCE;
						int tab = MainActivity.DEFAULT_TAB;
						HazardClient.voteHazard(book, false);
						callback.invoke();
						return unit3;
					}
				}
			}
		}
