package androidx.lifecycle;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import app.billing.BillingManager;
import app.billing.CancelAction;
import app.billing.ClickAction;
import app.billing.DismissAction;
import app.billing.UpdateCheckObserver;
import builders.BuilderUtils;
import cable.CableState;
import channels.ResultCallback;
import checksum.ChecksumCalculator;
import collections.CollectionSizes;
import collections.JoinUtils;
import collections.ListTask;
import compat.AlertParams;
import compat.CompatActivity;
import continuations.Continuation;
import coroutines.SuspendLambda;
import datastore.TerminalState;
import datastore.UnsetState;
import app.datastore.ViewState;
import device.DeviceInfo;
import app.device.DeviceLink;
import app.ecu.BinInfo;
import app.ecu.EcuImage;
import app.ecu.EcuInfo;
import format.StringFormat;
import functions.Function2;
import lambdas.LineTransform;
import material.AlertDialogBuilder;
import purchases.BillingConnection;
import purchases.PurchaseEvent;
import refs.Holder;
import remote.ShellProcess;
import results.ResultKt;
import scopes.CoroutineScope;
import scopes.Job;
import scopes.JobKey;
import app.ecu3.BaseActivity;
import text.Charsets;
import text.StringUtils;
import units.Unit;
import urls.UrlBuilder;
import usb.UsbDevices;
import app.util.AppHolder;
import app.util.AppUtils;
import util.BuildFlags;
import app.util.IoUtils;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.internal.ads.EntryMapBuilder;
import com.google.android.gms.internal.ads.EntryMapMessage;
import com.google.android.gms.internal.ads.KeyedEntry;
import com.google.android.gms.internal.ads.LiteMessageBuilder;
import com.pelderex.vespadiag.ui.ActMain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Bodies of several suspend lambdas in one class; {@link #resumeIndex} picks the body.
 */
public final class AppActionCoroutine extends SuspendLambda implements Function2 {
    /**
     * Selects which body create, invokeSuspend and invoke run; the same index is passed to every
     * copy made in create.
     */
    public final int resumeIndex;
    /**
     * The captured value the body works on; its type depends on resumeIndex.
     */
    public final Object input;
    /**
     * Either the lambda receiver set in create or a second captured value given to the two-value
     * constructor.
     */
    public Object scopeValue;

    /**
     * For bodies that take one captured value and receive the second at call time through create.
     */
    public AppActionCoroutine(Object receiver, Continuation continuation, int index) {
        super(2, continuation);
        this.resumeIndex = index;
        this.input = receiver;
    }

    @Override
    public final Continuation create(Continuation continuation, Object receiver) {
        switch (this.resumeIndex) {
            case 0: {
                // Cases 0, 1, 2 and the default store the lambda receiver in scopeValue. The other
                // cases carry both captured values over and ignore the receiver.
                AppActionCoroutine coroutine = new AppActionCoroutine((LifecycleHolder) this.input, continuation, 0);
                coroutine.scopeValue = receiver;
                return coroutine;
            }
            case 1: {
                AppActionCoroutine coroutine = new AppActionCoroutine((String) this.input, continuation, 1);
                coroutine.scopeValue = receiver;
                return coroutine;
            }
            case 2: {
                AppActionCoroutine coroutine2 = new AppActionCoroutine((KeyedEntry) this.input, continuation, 2);
                coroutine2.scopeValue = receiver;
                return coroutine2;
            }
            case 3:
                return new AppActionCoroutine((IOException) this.scopeValue, (UpdateCheckObserver) this.input, continuation, 3);
            case 4:
                return new AppActionCoroutine((ShellProcess) this.scopeValue, (UpdateCheckObserver) this.input, continuation, 4);
            case 5:
                return new AppActionCoroutine((Throwable) this.scopeValue, (ResultCallback) this.input, continuation, 5);
            case 6:
                return new AppActionCoroutine((PurchaseEvent) this.scopeValue, (Purchase) this.input, continuation, 6);
            case 7:
                return new AppActionCoroutine((String) this.scopeValue, (Bundle) this.input, continuation, 7);
            case 8:
                return new AppActionCoroutine((String) this.scopeValue, (String) this.input, continuation, 8);
            case 9:
                return new AppActionCoroutine((Holder) this.scopeValue, (String) this.input, continuation, 9);
            case 10:
                return new AppActionCoroutine((Holder) this.scopeValue, (InputStream) this.input, continuation, 10);
            case 11:
                return new AppActionCoroutine((BaseActivity) this.scopeValue, (Throwable) this.input, continuation, 11);
            case 12:
                return new AppActionCoroutine((Holder) this.scopeValue, (Holder) this.input, continuation, 12);
            case 13:
                return new AppActionCoroutine((BinInfo) this.scopeValue, (Uri) this.input, continuation, 13);
            case 14:
                return new AppActionCoroutine((EcuImage) this.scopeValue, (Uri) this.input, continuation, 14);
            case 15:
                return new AppActionCoroutine((ActMain) this.scopeValue, (Holder) this.input, continuation, 15);
            default: {
                AppActionCoroutine coroutine = new AppActionCoroutine((ViewState) this.input, continuation, 16);
                coroutine.scopeValue = receiver;
                return coroutine;
            }
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            switch (this.resumeIndex) {
                case 0: {
                    // Every body first rethrows a failure delivered as the resume result before
                    // doing any work.
                    ResultKt.throwOnFailure(obj);
                    CoroutineScope coroutineScope = (CoroutineScope) this.scopeValue;
                    LifecycleHolder holder = (LifecycleHolder) this.input;
                    ObserverRegistry observerRegistry = holder.lifecycle;
                    // The observer is added only when the state is INITIALIZED or later in enum
                    // order. Otherwise the scope's job, if the context has one, is cancelled,
                    // which ends the calling coroutine.
                    if (observerRegistry.state.compareTo(LifecycleState.INITIALIZED) >= 0) {
                        observerRegistry.addObserver(holder);
                    } else {
                        Job job = (Job) coroutineScope.getCoroutineContext().get(JobKey.INSTANCE);
                        if (job != null) {
                            job.cancel(null);
                        }
                    }
                    return Unit.INSTANCE;
                }
                case 1: {
                    ResultKt.throwOnFailure(obj);
                    LiteMessageBuilder builder = (EntryMapBuilder) ((EntryMapMessage) this.scopeValue).toBuilder();
                    Collections.unmodifiableMap(((EntryMapMessage) builder.instance).getEntries());
                    String str = (String) this.input;
                    // copyOnWrite has to come before getMutableEntries so the edit lands in the
                    // builder's own instance rather than in the message it was built from.
                    builder.copyOnWrite();
                    ((EntryMapMessage) builder.instance).getMutableEntries().remove(str);
                    return (EntryMapMessage) builder.build();
                }
                case 2: {
                    ResultKt.throwOnFailure(obj);
                    LiteMessageBuilder builder = (EntryMapBuilder) ((EntryMapMessage) this.scopeValue).toBuilder();
                    Collections.unmodifiableMap(((EntryMapMessage) builder.instance).getEntries());
                    KeyedEntry entry = (KeyedEntry) this.input;
                    String key = entry.getKey();
                    builder.copyOnWrite();
                    ((EntryMapMessage) builder.instance).getMutableEntries().put(key, entry);
                    return (EntryMapMessage) builder.build();
                }
                case 3:
                    ResultKt.throwOnFailure(obj);
                    ((UpdateCheckObserver) this.input).reset();
                    return Unit.INSTANCE;
                case 4: {
                    UpdateCheckObserver observer = (UpdateCheckObserver) this.input;
                    ResultKt.throwOnFailure(obj);
                    ShellProcess shellProcess = (ShellProcess) this.scopeValue;
                    if (shellProcess.succeeded) {
                        // Every "break check" skips the dialog, closes the process below and falls
                        // through to observer.reset(). Only the path that shows the dialog returns
                        // early, closing the process but not resetting the observer here.
                        check: {
                            try {
                                // The first line of the output holds the newest version code.
                                Iterable<String> lines = StringUtils.split(shellProcess.output.readText(), new String[]{"\n"}, 6);
                                List<String> arrayList = new ArrayList<>(CollectionSizes.sizeOrDefault(lines, 10));
                                for (String line : lines) {
                                    arrayList.add(StringUtils.trim(line).toString());
                                }
                                if (arrayList.isEmpty()) {
                                    break check;
                                }
                                int buildFlag = BuildFlags.value;
                                String arguments = arrayList.get(0);
                                // -1 means "no offered version". A null or empty first line or a
                                // failed parse keeps it, and the check below treats zero and
                                // negative codes the same way.
                                int i = -1;
                                if (arguments != null && arguments.length() != 0) {
                                    try {
                                        i = Integer.parseInt(arguments);
                                    } catch (NumberFormatException e) {
                                    }
                                }
                                if (i <= 0) {
                                    break check;
                                }
                                AppUtils appUtils = AppUtils.INSTANCE;
                                PackageManager packageManager = AppHolder.app.getPackageManager();
                                // The dialog appears only when the installed version code is
                                // strictly lower than the offered one. An equal code counts as up
                                // to date.
                                if (AppUtils.getVersionCode(AppUtils.getPackageInfoCompat(packageManager, AppHolder.app.getPackageName(), 0L)) >= i) {
                                    break check;
                                }
                                CompatActivity activity = (CompatActivity) observer.activityRef.get();
                                // The activity is held by reference and may be gone by now;
                                // without it there is nowhere to show the dialog.
                                if (activity == null) {
                                    break check;
                                }
                                AlertDialogBuilder builder = new AlertDialogBuilder(activity);
                                AlertParams params = (AlertParams) builder.params;
                                params.message = "New version available for direct download.";
                                builder.setClickListener(new ClickAction(0, observer));
                                params.onDismissListener = new DismissAction(0, observer);
                                params.onCancelListener = new CancelAction(0, observer);
                                builder.show();
                            } catch (Throwable throwable) {
                                break check;
                            }
                            IoUtils.closeQuietly(shellProcess);
                            return Unit.INSTANCE;
                        }
                        IoUtils.closeQuietly(shellProcess);
                    }
                    observer.reset();
                    return Unit.INSTANCE;
                }
                case 5: {
                    ResultKt.throwOnFailure(obj);
                    BillingConnection connection = BillingManager.billingClient;
                    // After the error is reported the callback completes with null, so whoever
                    // waits on it is not left pending.
                    BillingManager.reportError("Error " + ((Throwable) this.scopeValue).getMessage());
                    ((ResultCallback) this.input).complete(null);
                    return Unit.INSTANCE;
                }
                case 6: {
                    ResultKt.throwOnFailure(obj);
                    BillingConnection connection = BillingManager.billingClient;
                    // The single purchase is wrapped in a list so it fits the list-based task
                    // queued through the billing connection.
                    List singletonList = Collections.singletonList((Purchase) this.input);
                    ListTask listTask = new ListTask(4, singletonList);
                    BillingManager.connect(new TaggedTask(8, listTask));
                    return Unit.INSTANCE;
                }
                case 7:
                    ResultKt.throwOnFailure(obj);
                    return Unit.INSTANCE;
                case 8:
                    ResultKt.throwOnFailure(obj);
                    return Unit.INSTANCE;
                case 9: {
                    Holder holder = (Holder) this.scopeValue;
                    String str3 = (String) this.input;
                    ResultKt.throwOnFailure(obj);
                    PackageManager packageManager = AppHolder.app.getPackageManager();
                    AppUtils appUtils = AppUtils.INSTANCE;
                    ApplicationInfo applicationInfo = AppUtils.getPackageInfoCompat(packageManager, AppHolder.app.getPackageName(), 0L).applicationInfo;
                    String mailto = applicationInfo != null
                            ? UrlBuilder.concat("mailto:support@toolmaker.example?subject=",
                            Uri.encode(packageManager.getApplicationLabel(applicationInfo).toString()))
                            : "mailto:support@toolmaker.example";
                    String name = StringFormat.join(AppHolder.app.getPackageName(), ".public");
                    // mkdirs is called on this directory itself, so it exists before files are
                    // listed or written into it.
                    File file = new File(AppHolder.app.getExternalCacheDir(), "email_temp");
                    holder.value = new Intent("android.intent.action.SENDTO").setData(Uri.parse(mailto));
                    // With empty text the intent is still stored in the holder, only without an
                    // attachment or read grant.
                    if (str3.length() > 0) {
                        FileOutputStream stream = null;
                        try {
                            file.mkdirs();
                            // Remove earlier support files and the access granted to them.
                            File[] files = file.listFiles();
                            if (files != null) {
                                for (File file3 : files) {
                                    // Only plain files whose names begin with support_info are
                                    // removed. Subdirectories and other cache files are left
                                    // alone.
                                    if (!file3.isDirectory() && file3.getName().startsWith("support_info")) {
                                        Uri uri = FileProvider.getUriForFile(AppHolder.app, name, file3);
                                        // Mode 3 combines the read (1) and write (2) URI grant
                                        // flags, so both kinds of earlier access are withdrawn
                                        // before the file is deleted.
                                        AppHolder.app.revokeUriPermission(uri, 3);
                                        file3.delete();
                                    }
                                }
                            }
                            // The timestamp gives each report a new path, so URIs granted for
                            // deleted files are never reused. Receivers still see the fixed
                            // display name set below.
                            File logFile = new File(file, "support_info_" + System.currentTimeMillis() + ".txt");
                            stream = new FileOutputStream(logFile);
                            stream.write(str3.getBytes(Charsets.UTF_8));
                            IoUtils.closeQuietly(stream);
                            Uri uri2 = FileProvider.getUriForFile(AppHolder.app, name, logFile).buildUpon()
                                    .appendQueryParameter("displayName", "support_info" + ".txt").build();
                            // Let every app that can handle the mail intent read the attachment.
                            for (int i = 0; i < 10; i++) {
                                AppHolder.app.grantUriPermission(AppHolder.app.getPackageName(), uri2, 1);
                                // 65536 is MATCH_DEFAULT_ONLY, so the grants cover the activities
                                // that can take the SENDTO intent without an explicit component.
                                for (ResolveInfo resolveInfo : packageManager.queryIntentActivities((Intent) holder.value, 65536)) {
                                    AppHolder.app.grantUriPermission(resolveInfo.activityInfo.packageName, uri2, 1);
                                }
                            }
                            ((Intent) holder.value).putExtra("android.intent.extra.STREAM", uri2);
                            ((Intent) holder.value).addFlags(1);
                        } catch (Throwable throwable) {
                            IoUtils.closeQuietly(stream);
                        }
                    }
                    return Unit.INSTANCE;
                }
                case 10: {
                    ResultKt.throwOnFailure(obj);
                    Holder holder = (Holder) this.scopeValue;
                    holder.value = IoUtils.readAllBytes((InputStream) this.input);
                    // Any length other than exactly 8192 bytes fails, and the holder still keeps
                    // the bytes read. The message shows whole kilobytes rounded down; 5000 bytes
                    // gives 4 and 16384 gives 16.
                    if (((byte[]) holder.value).length != 8192) {
                        throw new Exception(StringFormat.wrapNumber(((byte[]) holder.value).length / 1024, "bad file size  ", "KB"));
                    }
                    return Unit.INSTANCE;
                }
                case 11: {
                    ResultKt.throwOnFailure(obj);
                    AlertDialogBuilder builder = new AlertDialogBuilder((BaseActivity) this.scopeValue);
                    AlertParams params = (AlertParams) builder.params;
                    params.cancelable = true;
                    params.title = "Error";
                    Throwable th = (Throwable) this.input;
                    String message = th.getMessage();
                    // getMessage can be null, and toString then at least gives the exception
                    // class.
                    params.message = message == null ? th.toString() : message;
                    builder.setButton("Close", null);
                    builder.show();
                    return Unit.INSTANCE;
                }
                case 12: {
                    ResultKt.throwOnFailure(obj);
                    Holder holder = (Holder) this.scopeValue;
                    new ChecksumCalculator((byte[]) holder.value).compute();
                    ((Holder) this.input).value = IoUtils.writeTempFile("chksum", (byte[]) holder.value);
                    return Unit.INSTANCE;
                }
                case 13: {
                    ResultKt.throwOnFailure(obj);
                    BinInfo binInfo = (BinInfo) this.scopeValue;
                    Uri uri3 = (Uri) this.input;
                    InputStream stream = null;
                    try {
                        stream = IoUtils.openInputStreamOrThrow(uri3);
                        // The finally block closes the stream whether parsing succeeds or throws,
                        // and the parse error still propagates.
                        binInfo.parse(IoUtils.readAllBytes(stream));
                    } finally {
                        IoUtils.closeQuietly(stream);
                    }
                    return Unit.INSTANCE;
                }
                case 14: {
                    ResultKt.throwOnFailure(obj);
                    EcuImage ecuImage = (EcuImage) this.scopeValue;
                    Uri uri4 = (Uri) this.input;
                    InputStream stream = null;
                    try {
                        stream = IoUtils.openInputStreamOrThrow(uri4);
                        // As in the branch above, the stream is closed even when parsing throws.
                        ecuImage.parse(IoUtils.readAllBytes(stream));
                    } finally {
                        IoUtils.closeQuietly(stream);
                    }
                    return Unit.INSTANCE;
                }
                case 15: {
                    ResultKt.throwOnFailure(obj);
                    AppUtils appUtils = AppUtils.INSTANCE;
                    PackageManager packageManager = AppHolder.app.getPackageManager();
                    PackageInfo packageInfo = AppUtils.getPackageInfoCompat(packageManager, AppHolder.app.getPackageName(), 0L);
                    String manufacturer = Build.MANUFACTURER;
                    String cableText = "";
                    String phone;
                    if (manufacturer != null && manufacturer.length() != 0) {
                        phone = manufacturer.concat(" ");
                    } else {
                        phone = "";
                    }
                    String brand = Build.BRAND;
                    if (brand != null && brand.length() != 0) {
                        Locale locale = Locale.ROOT;
                        // The brand is added only when it differs from the manufacturer ignoring
                        // case. Locale.ROOT keeps that comparison independent of the device
                        // language; manufacturer "Acme" with brand "acme" gives just "Acme ".
                        if (!brand.toLowerCase(locale).equals(manufacturer.toLowerCase(locale))) {
                            phone = StringFormat.joinThree(phone, brand, " ");
                        }
                    }
                    String model = Build.MODEL;
                    // Each join leaves a trailing space, which trim removes. The name is empty
                    // when manufacturer, brand and model are all empty.
                    String phoneName = StringUtils.trim(model != null && model.length() != 0
                            ? StringFormat.joinThree(phone, model, " ") : phone).toString();
                    ActMain actMain = (ActMain) this.scopeValue;
                    DeviceLink deviceLink = actMain.deviceLink;
                    DeviceInfo deviceInfo;
                    if (deviceLink != null) {
                        deviceInfo = deviceLink.info;
                    } else {
                        deviceInfo = null;
                    }
                    // Without a device link or its info the cable section stays empty, and the
                    // report goes straight from hasDoneInit to the USB section.
                    if (deviceInfo != null) {
                        cableText = StringFormat.join(JoinUtils.joinToString(StringUtils.split(deviceInfo.describe(), new String[]{"\n"}, 6),
                                "\r\n", null, null, new LineTransform(9), 30), "\r\n");
                    }
                    ArrayList usbDevices = UsbDevices.listAttached();
                    EcuInfo ecuInfo = actMain.ecuInfo;
                    String ecuText = null;
                    if (ecuInfo != null) {
                        ArrayList ecuLines = new ArrayList<>();
                        String id = ecuInfo.id;
                        if (id != null && id.length() != 0) {
                            ecuLines.add(ecuInfo.id);
                        }
                        String version = ecuInfo.version;
                        if (version != null && version.length() != 0) {
                            ecuLines.add(ecuInfo.version);
                        }
                        String details = ecuInfo.details;
                        if (details != null && details.length() != 0) {
                            ecuLines.add(ecuInfo.details);
                        }
                        ecuText = JoinUtils.joinToString(ecuLines, "\r\n", null, null, new LineTransform(10), 30);
                    }
                    Holder holder = (Holder) this.input;
                    String versionName = packageInfo.versionName;
                    int versionCode = AppUtils.getVersionCode(packageInfo);
                    String release = Build.VERSION.RELEASE;
                    int sdkInt = Build.VERSION.SDK_INT;
                    boolean hasDoneInit = CableState.hasDoneInit;
                    String usbText;
                    // "none" keeps the USB section present even when nothing is attached.
                    if (usbDevices.isEmpty()) {
                        usbText = "none";
                    } else {
                        usbText = StringUtils.trim(JoinUtils.joinToString(usbDevices, null, null, null, new LineTransform(11), 31)).toString();
                    }
                    StringBuilder builder = new StringBuilder("Version:\r\n  ");
                    builder.append(versionName);
                    builder.append(" (");
                    builder.append(versionCode);
                    builder.append(")\r\nPhone:\r\n  ");
                    BuilderUtils.appendAll(builder, phoneName, "\r\n  Android ", release, " (");
                    holder.value = StringFormat.appendAndBuild(builder.append(sdkInt).append(")\r\nCable:\r\n  hasDoneInit ").append(hasDoneInit)
                            .append("\r\n"), cableText, "USB devices:\r\n  ", usbText, "\r\n");
                    // The ECU section is appended only when at least one of id, version or details
                    // is non-empty. Otherwise the report ends after the USB section.
                    if (ecuText != null && ecuText.length() != 0) {
                        Holder target = (Holder) this.input;
                        target.value = target.value + "ECU:\r\n" + ecuText + "\r\n";
                    }
                    return Unit.INSTANCE;
                }
                default: {
                    ResultKt.throwOnFailure(obj);
                    ViewState state = (ViewState) this.scopeValue;
                    ViewState other = (ViewState) this.input;
                    // True only when both refer to the same instance and that state is neither
                    // unset nor terminal. Equal but separate instances give false.
                    if (other instanceof UnsetState || other instanceof TerminalState || state != other) {
                        return false;
                    }
                    return true;
                }
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.resumeIndex) {
            case 0: {
                // For these bodies the result of invokeSuspend is dropped and Unit returned. Cases
                // 1, 2 and the default return the body's own value: the rebuilt message or the
                // boolean.
                AppActionCoroutine instance0 = (AppActionCoroutine) create((Continuation) obj2, (CoroutineScope) obj);
                Object unitResult0 = Unit.INSTANCE;
                instance0.invokeSuspend(unitResult0);
                return unitResult0;
            }
            case 1:
                return ((AppActionCoroutine) create((Continuation) obj2, (EntryMapMessage) obj)).invokeSuspend(Unit.INSTANCE);
            case 2:
                return ((AppActionCoroutine) create((Continuation) obj2, (EntryMapMessage) obj)).invokeSuspend(Unit.INSTANCE);
            case 3: {
                AppActionCoroutine instance = (AppActionCoroutine) create((Continuation) obj2, (CoroutineScope) obj);
                Object unitResult = Unit.INSTANCE;
                instance.invokeSuspend(unitResult);
                return unitResult;
            }
            case 4: {
                AppActionCoroutine instance2 = (AppActionCoroutine) create((Continuation) obj2, (CoroutineScope) obj);
                Object unitResult2 = Unit.INSTANCE;
                instance2.invokeSuspend(unitResult2);
                return unitResult2;
            }
            case 5: {
                AppActionCoroutine instance3 = (AppActionCoroutine) create((Continuation) obj2, (CoroutineScope) obj);
                Object unitResult3 = Unit.INSTANCE;
                instance3.invokeSuspend(unitResult3);
                return unitResult3;
            }
            case 6: {
                AppActionCoroutine instance4 = (AppActionCoroutine) create((Continuation) obj2, (CoroutineScope) obj);
                Object unitResult4 = Unit.INSTANCE;
                instance4.invokeSuspend(unitResult4);
                return unitResult4;
            }
            case 7: {
                AppActionCoroutine instance5 = (AppActionCoroutine) create((Continuation) obj2, (CoroutineScope) obj);
                Object unitResult5 = Unit.INSTANCE;
                instance5.invokeSuspend(unitResult5);
                return unitResult5;
            }
            case 8: {
                AppActionCoroutine instance6 = (AppActionCoroutine) create((Continuation) obj2, (CoroutineScope) obj);
                Object unitResult6 = Unit.INSTANCE;
                instance6.invokeSuspend(unitResult6);
                return unitResult6;
            }
            case 9: {
                AppActionCoroutine instance7 = (AppActionCoroutine) create((Continuation) obj2, (CoroutineScope) obj);
                Object unitResult7 = Unit.INSTANCE;
                instance7.invokeSuspend(unitResult7);
                return unitResult7;
            }
            case 10: {
                AppActionCoroutine instance8 = (AppActionCoroutine) create((Continuation) obj2, (CoroutineScope) obj);
                Object unitResult8 = Unit.INSTANCE;
                instance8.invokeSuspend(unitResult8);
                return unitResult8;
            }
            case 11: {
                AppActionCoroutine instance9 = (AppActionCoroutine) create((Continuation) obj2, (CoroutineScope) obj);
                Object unitResult9 = Unit.INSTANCE;
                instance9.invokeSuspend(unitResult9);
                return unitResult9;
            }
            case 12: {
                AppActionCoroutine instance10 = (AppActionCoroutine) create((Continuation) obj2, (CoroutineScope) obj);
                Object unitResult10 = Unit.INSTANCE;
                instance10.invokeSuspend(unitResult10);
                return unitResult10;
            }
            case 13: {
                AppActionCoroutine instance11 = (AppActionCoroutine) create((Continuation) obj2, (CoroutineScope) obj);
                Object unitResult11 = Unit.INSTANCE;
                instance11.invokeSuspend(unitResult11);
                return unitResult11;
            }
            case 14: {
                AppActionCoroutine instance12 = (AppActionCoroutine) create((Continuation) obj2, (CoroutineScope) obj);
                Object unitResult12 = Unit.INSTANCE;
                instance12.invokeSuspend(unitResult12);
                return unitResult12;
            }
            case 15: {
                AppActionCoroutine instance13 = (AppActionCoroutine) create((Continuation) obj2, (CoroutineScope) obj);
                Object unitResult13 = Unit.INSTANCE;
                instance13.invokeSuspend(unitResult13);
                return unitResult13;
            }
            default:
                return ((AppActionCoroutine) create((Continuation) obj2, (ViewState) obj)).invokeSuspend(Unit.INSTANCE);
        }
    }

    /**
     * For bodies that capture two values; create copies both into the new instance.
     */
    public AppActionCoroutine(Object scopeValue, Object input, Continuation continuation, int index) {
        super(2, continuation);
        this.resumeIndex = index;
        this.scopeValue = scopeValue;
        this.input = input;
    }

    // Rethrows checked exceptions unchanged, as the suspend bodies may throw them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable leaves unchanged; the RuntimeException return
        // type only lets callers write "throw sneakyThrow(...)" so the compiler treats the branch
        // as ending there.
        throw (T) thrown;
    }
}
