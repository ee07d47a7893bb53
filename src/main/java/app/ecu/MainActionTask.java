package app.ecu;

import com.pelderex.vespadiag.databinding.ActmainBinding;
import com.pelderex.vespadiag.ui.ActMain;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class MainActionTask
		implements Function0<Unit> {

	public final ActMain owner;
	public final int kind;

	public MainActionTask(ActMain main, int kind) {
		super();
		this.kind = kind;
		this.owner = main;
	}

	@Override
	public final Unit invoke() {
		// Kind 0 asks OtherFragment to read ECU info and then runs kind 1, which updates the
		// views. With no adapter or fragment, nothing happens and no update runs.
		switch (kind) {
			case 0: {
				ActMain main = owner;
				ActmainBinding binding = main.getBinding();

				PagerFragmentAdapter pagerAdapter = (PagerFragmentAdapter) binding.pager.getAdapter();
				if (pagerAdapter != null) {
					OtherFragment otherFragment = pagerAdapter.findFragmentByClass(OtherFragment.class);
					if (otherFragment != null) {
						otherFragment.readEcuInfo(false, new MainActionTask(
								main, 1));
					}
				}
				break;
			}
			default: {
				ActMain main = owner;
				main.updateMenuState();
				// The reads after a connect end here with the session open, so the start's pending
				// USB check can probe the bus.
				main.checkPendingUsb();
			}
		}
		return Unit.INSTANCE;
	}
}
