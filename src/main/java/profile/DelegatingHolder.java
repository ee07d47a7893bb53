/*
 * One class implements many unrelated callback interfaces, and obj holds whatever the called
 * method expects: a lock, a swipe behavior, a profile-install receiver, a module for class-data
 * lookup, an executor, a visitor and so on. Many builder-style methods return this unchanged and
 * many visitor methods return null, so only a few members do real work. kind records the variant.
 * toString reads it, and the int-only constructor uses it to pick the initial obj.
 */
package profile;

import android.content.ClipDescription;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.util.Log;
import android.view.View;

import androidx.profileinstaller.ProfileInstallReceiver;

import b9.r_2;

import com.google.android.gms.internal.ads.sv0;
import com.google.android.material.behavior.SwipeDismissBehavior;

import ea.c0_2;
import ea.f0_2;
import ea.j_2;
import ea.l0_2;
import ea.l_2;
import ea.s_2;
import ea.t_2;

import ha.a0_2;
import ha.b0_2;
import ha.d0_2;
import ha.i;
import ha.i0;
import ha.j0_2;
import ha.k0_2;
import ha.r0_2;
import ha.y_2;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import s0.p0_2;

import t0.p_2;

import metadata.ClassData;
import metadata.ClassDataFinder;

import ua.o_2;

import w4.h_2;

import wb.n_2;

import x4.m_2;

import xb.w_2;

import y9.a1;
import y9.d1_2;
import y9.e0_2;
import y9.g0_2;
import y9.m0_2;
import y9.x0_2;

public class DelegatingHolder implements ClassDataFinder, p_2, v1.c_2, n_2, x5.b_2, l_2,
		sv0, h_2, l0_2, s_2 {
   
	/**
	 * Untyped payload that each method casts to its own expected type. Calling a method whose type
	 * does not match what is stored throws ClassCastException.
	 */
	public Object obj;
	/**
	 * Variant tag. The fixed constructors set 2, 4 or 11; toString special-cases only 17, and the
	 * int constructor only 13.
	 */
	public final int kind;
	
	public DelegatingHolder(int kind, Object obj) {
		this.kind = kind;
		this.obj = obj;
	}
   
	/**
	 * Throws any Throwable without declaring it, by casting to an inferred unchecked type. It
	 * never returns; the RuntimeException return type only lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }
	
	@Override
	public Object B(b0_2 field, Object data) {
		return null;
	}

	@Override
	public s_2 C() {
		return this;
	}

	@Override
	public s_2 D(w_2 type) {
		return this;
	}

	@Override
	public Object E(j0_2 mutable_local, Object data) {
		// Mutable locals, mutable properties (b) and class refs (z) all take the same path through
		// n.
		return n(mutable_local, data);
	}

	@Override
	public Object F(a0_2 loop, Object data) {
		return null;
	}

	@Override
	public Object G(d0_2 member_ref, Object data) {
		return null;
	}

	@Override
	public s_2 H(int index) {
		return this;
	}

	@Override
	public s_2 I(gb.e_2 fqName) {
		return this;
	}

	@Override
	public s_2 J() {
		return this;
	}

	@Override
	public Object a(r0_2 throw_, Object data) {
		return null;
	}

	/**
	 * Sends a binder transaction with code 1 that carries the interface token and then a flag. The
	 * flag is 0 for a null callback, or 1 followed by the parcelled callback. The task is then
	 * completed with null.
	 */
	@Override
	public void accept(Object model, Object event) {
		x4.e_2 ecuModel = (z4.c_2) model;
		p5.h_2 task = (p5.h_2) event;
		try {
			z4.a_2 iface = (z4.a_2) ecuModel.t();
			m_2 cb = (m_2) this.obj;

			Parcel _data = Parcel.obtain();
			_data.writeInterfaceToken(iface.B);
			int i = h5.a_2.a;
			if (cb == null) _data.writeInt(0);
			else {
				_data.writeInt(1);
				cb.writeToParcel(_data, 0);
			}
			try {
				// The final argument 1 is the one-way flag, so no reply parcel is passed.
				iface.A.transact(1, _data, null, 1);
			} finally {
				// The parcel is recycled even when transact throws.
				_data.recycle();
			}
			task.a(null);
		} catch (Throwable throwable) {
			// Any failure, checked or not, reaches the caller unwrapped, and the task is then left
			// uncompleted.
			throw rethrowUnchecked(throwable);
		}
	}

	@Override
	public Object b(k0_2 mutable_property, Object data) {
		return n(mutable_property, data);
	}

	@Override
	public t_2 build() {
		return (zb.b_2) this.obj;
	}

	/**
	 * If sdb.r accepts the view, slides it off-screen horizontally, makes it fully transparent and
	 * returns true; otherwise returns false untouched.
	 */
	@Override
	public boolean c(View view) {
		SwipeDismissBehavior sdb = (SwipeDismissBehavior) this.obj;
		if(sdb.r(view)) {
			boolean rtl = view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
			// Move the view out by its full width in the configured swipe direction
			int systemWM = 0;
			// For a 300-pixel view with direction 0, the shift is +300 in LTR and -300 in RTL.
			if(sdb.d == 0 && rtl || sdb.d == 1 && !rtl) systemWM = -view.getWidth();
			else systemWM = view.getWidth();
			WeakHashMap views = p0_2.a;
			view.offsetLeftAndRight(systemWM);
			view.setAlpha(0f);
			return true;
		} 
		return false;
	}

	@Override
	public s_2 d(List arguments) {
		return this;
	}

	/**
	 * Elapsed time is now minus the given start in milliseconds; for example, a start of 1000 read
	 * at 1250 reports 250.
	 */
	@Override
	public void e(int i, long millis, String expectedHash) {
		long processingTime = System.currentTimeMillis() - millis;
		z3.e_2 it = (z3.e_2) this.obj;
		it.G.e(i, processingTime, null, null, expectedHash);
	}

	@Override
	public s_2 f(int arrayDimension) {
		return this;
	}

	@Override
	public s_2 g(fa.h_2 name) {
		return this;
	}

	@Override
	public s_2 h() {
		return this;
	}

	@Override
	public void i() {
		Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
	}

	@Override
	public s_2 j(ha.w_2 check_not_null) {
		return this;
	}

	/**
	 * Maps the result code to its name and logs codes 6 to 8 as errors with args as the Throwable,
	 * and all other codes at debug level. It then sets the receiver's result code to code.
	 */
	@Override
	public void k(int code, Object args) {
		// Codes with no case, such as 9, log an empty message.
		String str = "";
		switch (code) {
			case 1:
				str = "RESULT_INSTALL_SUCCESS";
				break;
			case 2:
				str = "RESULT_ALREADY_INSTALLED";
				break;
			case 3:
				str = "RESULT_UNSUPPORTED_ART_VERSION";
				break;
			case 4:
				str = "RESULT_NOT_WRITABLE";
				break;
			case 5:
				str = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
				break;
			case 6:
				str = "RESULT_BASELINE_PROFILE_NOT_FOUND";
				break;
			case 7:
				str = "RESULT_IO_EXCEPTION";
				break;
			case 8:
				str = "RESULT_PARSE_EXCEPTION";
				break;
			case 10:
				str = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
				break;
			case 11:
				str = "RESULT_DELETE_SKIP_FILE_SUCCESS";
				break;
		}
		if (code == 6
				|| code == 7
				|| code == 8) {
			// For these codes args must be a Throwable or null, otherwise the cast throws.
			Log.e("ProfileInstaller", str, (Throwable) args);
		} else {
			Log.d("ProfileInstaller", str);
		}
		((ProfileInstallReceiver) this.obj).setResultCode(code);
	}

	@Override
	public s_2 l(ea.n_2 value_parameter) {
		return this;
	}

	@Override
	public void lock() {
		((ReentrantLock) this.obj).lock();
	}

	@Override
	public Object m(ha.f_2 return_, Object data) {
		return null;
	}

	/**
	 * Wraps the element together with the obj visitor in a g0_2. data is only cast, so it must be
	 * an r_2 or null.
	 */
	@Override
	public Object n(t_2 nearest_expect_declaration, Object data) {
		r_2 u = (r_2) data;
		return new g0_2((e0_2) this.obj, nearest_expect_declaration);
	}

	@Override
	public Object o(ha.w_2 const_, Object data) {
		return null;
	}

	@Override
	public s_2 p() {
		return this;
	}

	@Override
	public s_2 q() {
		return this;
	}

	@Override
	public Object r(y_2 if_, Object data) {
		return null;
	}

	/**
	 * Reports the time elapsed since executionTime for the entity, computed the same way as in e.
	 */
	@Override
	public void s(int entityId, long executionTime) {
		long fullTiming = System.currentTimeMillis() - executionTime;
		z3.e_2 it = (z3.e_2) this.obj;
		it.G.b(entityId, fullTiming);
	}

	@Override
	public Object t(i breakContinue, Object data) {
		return null;
	}

	/**
	 * Only kind 17 has a custom form: the owner, then the key set of the map supplied by owner.H.
	 * Every other kind uses Object's default.
	 */
	@Override
	public String toString() {
		switch(this.kind) {
			case 17:
				o_2 owner = (o_2) obj;
				return owner + ": " + ((Map)owner.H.c()).keySet();
			default:
				return super.toString();
		}
	}

	@Override
	public s_2 v() {
		return this;
	}

	/**
	 * Picks one of six wrappers by whether element.E is set and how many of S and T are non-null.
	 * For example, E set with only S present gives y9.k0_2, and E unset with both present gives
	 * d1_2.
	 */
	@Override
	public Object w(i0 return_global, Object data) {
		r_2 u = (r_2) data;

		e0_2 visitor = (e0_2) this.obj;
		i0 element = return_global;
		int numOfExternalParameters = (element.S != null ? 1 : 0) + (element.T != null ? 1 : 0);
		if (element.E) {
			if (numOfExternalParameters == 0) {
				return new y9.i0(visitor, element);
			} else if (numOfExternalParameters == 1) {
				return new y9.k0_2(visitor, element);
			} else if (numOfExternalParameters == 2) {
				return new m0_2(visitor, element);
			}
		} else {
			if (numOfExternalParameters == 0) {
				return new x0_2(visitor, element);
			} else if (numOfExternalParameters == 1) {
				return new a1(visitor, element);
			} else if (numOfExternalParameters == 2) {
				return new d1_2(visitor, element);
			}
		}
		throw new b9.f_2("Unsupported property: " + element);
	}

	@Override
	public s_2 x(j_2 type_params) {
		return this;
	}

	@Override
	public s_2 y() {
		return this;
	}

	@Override
	public Object z(ha.j_2 class_ref, Object expected_data) {
		return n(class_ref, expected_data);
	}
	
	/**
	 * Only kind 13 starts with an empty insertion-ordered set; every other kind leaves obj null
	 * until it is assigned.
	 */
	public DelegatingHolder(int kind) {
		this.kind = kind;
		if(kind == 13) this.obj = new LinkedHashSet();
	}
	
	/**
	 * Fixes kind to 4 and stores a yc.p_2 built around xc.c_2.l and a uc.o_2 that holds all seven
	 * arguments.
	 */
	public DelegatingHolder(int cmd, int capabilities, int groupId, int attId, boolean authenticated, boolean encrypted, DelegatingHolder service) {
		this.kind = 4;
		TimeUnit minutes = TimeUnit.MINUTES;
		xc.c_2 unbounded = xc.c_2.l;
		yc.p_2 value_ = new yc.p_2(unbounded, new uc.o_2(unbounded, cmd, capabilities, groupId, attId, authenticated, encrypted, service));
		obj = value_;
	}

	/**
	 * On API 25 and above the content is wrapped in u0.f_2; otherwise it goes in g5.e_2 with the
	 * extra argument 26.
	 */
	public DelegatingHolder(Uri contentUri, ClipDescription clipDesc, Uri file) {
		this.kind = 2;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			obj = new u0.f_2(contentUri, clipDesc, file);
		} else {
			obj = new g5.e_2(contentUri, clipDesc, file, 26);
		}
	}

	/**
	 * Pool with no core threads and no maximum, where idle threads end after 60 seconds. The
	 * SynchronousQueue hands each task straight to a thread created by th.
	 */
	public DelegatingHolder(vc.d_2 th) {
		kind = 11;
		obj = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue(), th);
	}

	/**
	 * Asks the module to fill a list with the package fragments for classId.a. It then returns the
	 * first non-null ClassData from fragments of type ub.c_2, in list order, or null if none has
	 * it.
	 */
	@Override
	public ClassData findClassData(gb.b_2 classId) {
		ArrayList<c0_2> fragments = new ArrayList<>();
		f0_2 module = (f0_2) this.obj;
		module.a(classId.a, fragments);
		for (c0_2 packageFragment : fragments) {
			if (packageFragment instanceof ub.c_2) {
				ub.c_2 fragment = (ub.c_2) packageFragment;
				ClassData classData = fragment.H.findClassData(classId);
				if (classData != null) return classData;
			}
		}
		return null;
	}

	@Override
	public void unlock() {
		((ReentrantLock) this.obj).unlock();
	}
}
