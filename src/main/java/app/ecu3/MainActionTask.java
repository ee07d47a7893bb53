package app.ecu3;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.internal.ads.n00;
import com.pelderex.vespadiag.ui.ActMain;
import core.Unit;
import functions.ActionTask;
import java.util.ArrayList;

public final class MainActionTask
		implements ActionTask {

	public final ActMain owner;
	public final int kind;

	public MainActionTask(ActMain main, int kind) {
		super();
		this.kind = kind;
		this.owner = main;
	}

	@Override
	public final Object run() {
		// Kind 0 asks OtherFragment to read ECU info and then runs kind 1, which updates the
		// views. With no adapter or fragment, nothing happens and no update runs.
		switch (kind) {
			case 0: {
				ActMain main = owner;
				n00 binding = main.binding;

				PagerFragmentAdapter pagerAdapter = (PagerFragmentAdapter) ((ViewPager2) binding
						.E).getAdapter();
				if (pagerAdapter != null) {
					OtherFragment otherFragment = (OtherFragment) pagerAdapter.findFragmentByClass(OtherFragment.class);
					if (otherFragment != null) {
						otherFragment.readEcuInfo(false, new MainActionTask(
								main, 1));
					}
				}
				break;
			}
			default: {
				ActMain main = owner;
				ArrayList items = ActMain.items;
				main.updateViews();
			}
		}
		return Unit.INSTANCE;
	}
}
