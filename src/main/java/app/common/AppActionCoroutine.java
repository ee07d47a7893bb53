/*
 * Runs one of thirteen short task bodies, chosen by resumeIndex (3 to 15), as a suspend lambda.
 * The tasks handle an update-check response, report a billing error, re-query a purchase, build a
 * support mail intent with a report attachment, read and size-check a stream, show an error
 * dialog, checksum bytes into a temp file, parse a Uri's bytes into a BinInfo or EcuImage, and
 * compose a plain-text device report. invoke passes the continuation to create, which builds a
 * fresh instance carrying the same index, scopeValue and input, then runs invokeSuspend on it at
 * once and returns Unit. Bodies never return data; cases 9, 10, 12 and 15 hand results back by
 * writing into a Ref.ObjectRef passed in as scopeValue or input.
 */
package app.common;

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
import app.billing.PurchaseQueryTask;
import app.billing.UpdateCheckObserver;
import app.device.DeviceLink;
import app.ecu.BinInfo;
import app.ecu.EcuImage;
import app.ecu.EcuInfo;
import app.ecu.BaseActivity;
import app.prefs.AppState;
import app.util.AppHolder;
import app.util.AppUtils;
import app.util.IoUtils;
import checksum.ChecksumCalculator;
import usb.UsbInfo;

import android.app.Activity;
import com.android.billingclient.api.Purchase;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.pelderex.vespadiag.ui.ActMain;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.CoroutineScope;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.nio.charset.StandardCharsets;

/**
 * Bodies of several suspend lambdas in one class; {@link #resumeIndex} picks the body.
 */
public final class AppActionCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Selects the body in create, invokeSuspend and invoke; any value outside 3 to 15 makes all
     * three throw IllegalStateException.
     */
    public final int resumeIndex;
    /**
     * Per-case argument whose type is fixed by the cast in create, such as the update observer in
     * cases 3 and 4 or the result holder in cases 12 and 15.
     */
    public final Object input;
    /**
     * Second per-case argument; for case 4 it is the HTTP response and for cases 9, 10 and 12 it
     * is the holder the body fills.
     */
    public Object scopeValue;

    /**
     * Sets only input, so scopeValue stays null; if create is then called for a case that reads
     * scopeValue, it passes that null into the new instance.
     */
    public AppActionCoroutine(Object receiver, Continuation continuation, int index) {
        super(2, continuation);
        this.resumeIndex = index;
        this.input = receiver;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return create(completion, value);
    }

    public final Continuation create(Continuation continuation, Object receiver) {
        // Copies this instance's scopeValue and input into a new instance with the same index, so
        // each invoke runs the body on its own object; the casts here fix which type each case
        // expects.
        switch (this.resumeIndex) {
            case 3:
                return new AppActionCoroutine((IOException) this.scopeValue, (UpdateCheckObserver) this.input, continuation, 3);
            case 4:
                return new AppActionCoroutine((Response) this.scopeValue, (UpdateCheckObserver) this.input, continuation, 4);
            case 5:
                return new AppActionCoroutine((Throwable) this.scopeValue, (ResultCallback) this.input, continuation, 5);
            case 6:
                return new AppActionCoroutine(this.scopeValue, (Purchase) this.input, continuation, 6);
            case 7:
                return new AppActionCoroutine((String) this.scopeValue, (Bundle) this.input, continuation, 7);
            case 8:
                return new AppActionCoroutine((String) this.scopeValue, (String) this.input, continuation, 8);
            case 9:
                return new AppActionCoroutine((Ref.ObjectRef) this.scopeValue, (String) this.input, continuation, 9);
            case 10:
                return new AppActionCoroutine((Ref.ObjectRef) this.scopeValue, (InputStream) this.input, continuation, 10);
            case 11:
                return new AppActionCoroutine((BaseActivity) this.scopeValue, (Throwable) this.input, continuation, 11);
            case 12:
                return new AppActionCoroutine((Ref.ObjectRef) this.scopeValue, (Ref.ObjectRef) this.input, continuation, 12);
            case 13:
                return new AppActionCoroutine((BinInfo) this.scopeValue, (Uri) this.input, continuation, 13);
            case 14:
                return new AppActionCoroutine((EcuImage) this.scopeValue, (Uri) this.input, continuation, 14);
            case 15:
                return new AppActionCoroutine((ActMain) this.scopeValue, (Ref.ObjectRef) this.input, continuation, 15);
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            // Every case first calls throwOnFailure, so a failed incoming result is rethrown
            // before any work is done.
            switch (this.resumeIndex) {
                case 3:
                    ResultKt.throwOnFailure(obj);
                    ((UpdateCheckObserver) this.input).reset();
                    return Unit.INSTANCE;
                case 4: {
                    UpdateCheckObserver observer = (UpdateCheckObserver) this.input;
                    ResultKt.throwOnFailure(obj);
                    Response response = (Response) this.scopeValue;
                    if (response.isSuccessful()) {
                        // Every "break check" skips the dialog and falls through to closing the
                        // response and observer.reset(). Only the path that shows the dialog returns
                        // early, closing the response but not resetting the observer here.
                        check: {
                            try {
                                // The first line of the body holds the newest version code.
                                String[] lines = response.body().string().split("\n", -1);
                                List<String> trimmedLines = new ArrayList<>(lines.length);
                                for (String line : lines) {
                                    trimmedLines.add(line.trim());
                                }
                                if (trimmedLines.isEmpty()) {
                                    break check;
                                }
                                String firstLine = trimmedLines.get(0);
                                // Stays -1 when the first line is empty or not an integer, so the
                                // check below skips the dialog for text such as "abc".
                                int offeredCode = -1;
                                if (firstLine != null && firstLine.length() != 0) {
                                    try {
                                        offeredCode = Integer.parseInt(firstLine);
                                    } catch (NumberFormatException e) {
                                    }
                                }
                                if (offeredCode <= 0) {
                                    break check;
                                }
                                PackageManager packageManager = AppHolder.app.getPackageManager();
                                // Example: an installed version code of 56 and an offered 57
                                // continues to the dialog; an installed code of 57 or higher skips
                                // it.
                                if (AppUtils.getVersionCode(AppUtils.getPackageInfoCompat(packageManager, AppHolder.app.getPackageName(), 0L)) >= offeredCode) {
                                    break check;
                                }
                                // The activity is held weakly, so it may already be gone; then
                                // there is nothing to show the dialog on.
                                Activity activity = (Activity) observer.activityRef.get();
                                if (activity == null) {
                                    break check;
                                }
                                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                                builder.setMessage("New version available for direct download.");
                                // The button, dismiss and cancel listeners all receive the
                                // observer, which lets them finish the check once the dialog
                                // closes, since this path skips the reset below.
                                builder.setPositiveButton(android.R.string.ok, new ClickAction(0, observer));
                                builder.setOnDismissListener(new DismissAction(0, observer));
                                builder.setOnCancelListener(new CancelAction(0, observer));
                                builder.show();
                            } catch (Throwable throwable) {
                                // Any failure while reading the body or building the dialog falls
                                // back to closing the response and resetting the observer.
                                break check;
                            }
                            IoUtils.closeQuietly(response);
                            return Unit.INSTANCE;
                        }
                    }
                    IoUtils.closeQuietly(response);
                    observer.reset();
                    return Unit.INSTANCE;
                }
                case 5: {
                    ResultKt.throwOnFailure(obj);
                    // Java string concatenation turns a null message into "Error null" rather than
                    // failing.
                    BillingManager.reportError("Error " + ((Throwable) this.scopeValue).getMessage());
                    ((ResultCallback) this.input).complete(null);
                    return Unit.INSTANCE;
                }
                case 6: {
                    ResultKt.throwOnFailure(obj);
                    // The single purchase is wrapped in a one-element list because the query task
                    // works on lists; BillingManager.connect carries out the task.
                    List singletonList = Collections.singletonList((Purchase) this.input);
                    ValueAction listTask = new ValueAction(4, singletonList);
                    BillingManager.connect(new PurchaseQueryTask(8, listTask));
                    return Unit.INSTANCE;
                }
                case 7:
                    // Cases 7 and 8 do no work beyond surfacing a failed result.
                    ResultKt.throwOnFailure(obj);
                    return Unit.INSTANCE;
                case 8:
                    ResultKt.throwOnFailure(obj);
                    return Unit.INSTANCE;
                case 9: {
                    Ref.ObjectRef holder = (Ref.ObjectRef) this.scopeValue;
                    String report = (String) this.input;
                    ResultKt.throwOnFailure(obj);
                    PackageManager packageManager = AppHolder.app.getPackageManager();
                    ApplicationInfo applicationInfo = AppUtils.getPackageInfoCompat(packageManager, AppHolder.app.getPackageName(), 0L).applicationInfo;
                    // When applicationInfo is present, the URI-encoded app label becomes the mail
                    // subject; otherwise the mailto has no subject.
                    String mailto = applicationInfo != null
                            ? "mailto:support@toolmaker.example?subject="
                            + Uri.encode(packageManager.getApplicationLabel(applicationInfo).toString())
                            : "mailto:support@toolmaker.example";
                    // getUriForFile resolves files through the FileProvider registered under this
                    // authority; if none matches it throws, and the catch below leaves the intent
                    // without an attachment.
                    String authority = AppHolder.app.getPackageName() + ".public";
                    File dir = new File(AppHolder.app.getExternalCacheDir(), "email_temp");
                    // The holder gets the plain intent before any file work, so the caller still
                    // has a usable intent if writing the attachment fails or the report is empty.
                    holder.element = new Intent("android.intent.action.SENDTO").setData(Uri.parse(mailto));
                    if (report.length() > 0) {
                        FileOutputStream stream = null;
                        try {
                            dir.mkdirs();
                            // Remove earlier support files and the access granted to them.
                            File[] files = dir.listFiles();
                            if (files != null) {
                                for (File oldFile : files) {
                                    if (!oldFile.isDirectory() && oldFile.getName().startsWith("support_info")) {
                                        Uri uri = FileProvider.getUriForFile(AppHolder.app, authority, oldFile);
                                        AppHolder.app.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                        oldFile.delete();
                                    }
                                }
                            }
                            // The millisecond timestamp keeps each new file name distinct.
                            File logFile = new File(dir, "support_info_" + System.currentTimeMillis() + ".txt");
                            stream = new FileOutputStream(logFile);
                            stream.write(report.getBytes(StandardCharsets.UTF_8));
                            // The stream is closed before the Uri is built so the report bytes are
                            // fully written; the catch below closes it again only on failure.
                            IoUtils.closeQuietly(stream);
                            // The displayName query parameter gives the attachment the fixed name
                            // support_info.txt instead of the timestamped file name.
                            Uri attachment = FileProvider.getUriForFile(AppHolder.app, authority, logFile).buildUpon()
                                    .appendQueryParameter("displayName", "support_info" + ".txt").build();
                            // Let every app that can handle the mail intent read the attachment.
                            for (int i = 0; i < 10; i++) {
                                AppHolder.app.grantUriPermission(AppHolder.app.getPackageName(), attachment, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // MATCH_DEFAULT_ONLY makes the grants cover the activities
                                // that can take the SENDTO intent without an explicit component.
                                for (ResolveInfo resolveInfo : packageManager.queryIntentActivities((Intent) holder.element, PackageManager.MATCH_DEFAULT_ONLY)) {
                                    AppHolder.app.grantUriPermission(resolveInfo.activityInfo.packageName, attachment, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                }
                            }
                            ((Intent) holder.element).putExtra("android.intent.extra.STREAM", attachment);
                            ((Intent) holder.element).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } catch (Throwable throwable) {
                            // Swallows the failure and keeps the intent already stored in the
                            // holder, without an attachment.
                            IoUtils.closeQuietly(stream);
                        }
                    }
                    return Unit.INSTANCE;
                }
                case 10: {
                    ResultKt.throwOnFailure(obj);
                    Ref.ObjectRef holder = (Ref.ObjectRef) this.scopeValue;
                    // The whole stream is read into the holder, so the caller keeps the bytes even
                    // though the size check below may throw.
                    holder.element = IoUtils.readAllBytes((InputStream) this.input);
                    // Only exactly 8192 bytes are accepted. Example: a 16384-byte stream throws
                    // "bad file size  16KB", and integer division makes a 1000-byte stream report
                    // "0KB".
                    if (((byte[]) holder.element).length != 8192) {
                        throw new Exception("bad file size  " + ((byte[]) holder.element).length / 1024 + "KB");
                    }
                    return Unit.INSTANCE;
                }
                case 11: {
                    ResultKt.throwOnFailure(obj);
                    // The dialog is cancelable, and its Close button has no listener, so either
                    // way it just dismisses.
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder((BaseActivity) this.scopeValue);
                    builder.setCancelable(true);
                    builder.setTitle("Error");
                    Throwable error = (Throwable) this.input;
                    String message = error.getMessage();
                    // Falls back to toString, which includes the exception class name, when the
                    // message is null.
                    builder.setMessage(message == null ? error.toString() : message);
                    builder.setNegativeButton("Close", null);
                    builder.show();
                    return Unit.INSTANCE;
                }
                case 12: {
                    ResultKt.throwOnFailure(obj);
                    Ref.ObjectRef holder = (Ref.ObjectRef) this.scopeValue;
                    // compute runs on the holder's byte array before those same bytes are written
                    // to the temp file.
                    new ChecksumCalculator((byte[]) holder.element).compute();
                    ((Ref.ObjectRef) this.input).element = IoUtils.writeTempFile("chksum", (byte[]) holder.element);
                    return Unit.INSTANCE;
                }
                case 13: {
                    ResultKt.throwOnFailure(obj);
                    BinInfo binInfo = (BinInfo) this.scopeValue;
                    Uri uri = (Uri) this.input;
                    InputStream stream = null;
                    // finally closes the stream even when parse throws; the parse exception still
                    // propagates to the caller.
                    try {
                        stream = IoUtils.openInputStreamOrThrow(uri);
                        binInfo.parse(IoUtils.readAllBytes(stream));
                    } finally {
                        IoUtils.closeQuietly(stream);
                    }
                    return Unit.INSTANCE;
                }
                case 14: {
                    ResultKt.throwOnFailure(obj);
                    EcuImage ecuImage = (EcuImage) this.scopeValue;
                    Uri uri = (Uri) this.input;
                    InputStream stream = null;
                    try {
                        // Same flow as case 13, but the bytes are parsed into an EcuImage.
                        stream = IoUtils.openInputStreamOrThrow(uri);
                        ecuImage.parse(IoUtils.readAllBytes(stream));
                    } finally {
                        IoUtils.closeQuietly(stream);
                    }
                    return Unit.INSTANCE;
                }
                case 15: {
                    ResultKt.throwOnFailure(obj);
                    PackageManager packageManager = AppHolder.app.getPackageManager();
                    PackageInfo packageInfo = AppUtils.getPackageInfoCompat(packageManager, AppHolder.app.getPackageName(), 0L);
                    String manufacturer = Build.MANUFACTURER;
                    String cableText = "";
                    String phone;
                    // The phone name is built from manufacturer, then brand, then model, each
                    // followed by a space and each skipped when empty.
                    if (manufacturer != null && manufacturer.length() != 0) {
                        phone = manufacturer.concat(" ");
                    } else {
                        phone = "";
                    }
                    String brand = Build.BRAND;
                    if (brand != null && brand.length() != 0) {
                        Locale locale = Locale.ROOT;
                        // Brand is added only when it differs from the manufacturer ignoring case.
                        // Example: manufacturer "Acme", brand "acme", model "X1" gives "Acme X1";
                        // brand "Zed" gives "Acme Zed X1".
                        if (!brand.toLowerCase(locale).equals(manufacturer.toLowerCase(locale))) {
                            phone = phone + brand + " ";
                        }
                    }
                    String model = Build.MODEL;
                    String phoneName = (model != null && model.length() != 0
                            ? phone + model + " " : phone).trim();
                    ActMain actMain = (ActMain) this.scopeValue;
                    DeviceLink deviceLink = actMain.getLink();
                    String deviceInfo;
                    // With no device link the Cable section shows only the hasDoneInit line.
                    if (deviceLink != null) {
                        deviceInfo = deviceLink.owner.getDescription();
                    } else {
                        deviceInfo = null;
                    }
                    if (deviceInfo != null) {
                        // Each line of the link description is indented two spaces and joined with
                        // CRLF; the extra CRLF ends the last line before the USB section starts.
                        cableText = indentLines(Arrays.asList(deviceInfo.split("\n", -1)), "\r\n") + "\r\n";
                    }
                    ArrayList<String> usbDevices = UsbInfo.describeAll();
                    EcuInfo ecuInfo = actMain.getEcuInfo();
                    String ecuText = null;
                    if (ecuInfo != null) {
                        ArrayList ecuLines = new ArrayList<>();
                        String id = ecuInfo.partNum;
                        // Part number, software version and hardware version each become an
                        // indented line when present and non-empty.
                        if (id != null && id.length() != 0) {
                            ecuLines.add(ecuInfo.partNum);
                        }
                        String version = ecuInfo.softVer;
                        if (version != null && version.length() != 0) {
                            ecuLines.add(ecuInfo.softVer);
                        }
                        String details = ecuInfo.hardVer;
                        if (details != null && details.length() != 0) {
                            ecuLines.add(ecuInfo.hardVer);
                        }
                        // With none of the three present, indentLines returns "", and the check
                        // below then leaves the ECU section out.
                        ecuText = indentLines(ecuLines, "\r\n");
                    }
                    Ref.ObjectRef holder = (Ref.ObjectRef) this.input;
                    String versionName = packageInfo.versionName;
                    int versionCode = AppUtils.getVersionCode(packageInfo);
                    String release = Build.VERSION.RELEASE;
                    int sdkInt = Build.VERSION.SDK_INT;
                    boolean hasDoneInit = AppState.canableInitSuccess;
                    String usbText;
                    // An empty device list prints "none" so the USB section is never blank.
                    if (usbDevices.isEmpty()) {
                        usbText = "none";
                    } else {
                        // trim removes the leading indent of the first entry, because the header
                        // append already ends in two spaces.
                        usbText = indentLines(usbDevices, "\r\n").trim();
                    }
                    // Sections are headed "Version:", "Phone:", "Cable:", "USB devices:" and
                    // optionally "ECU:", with values indented two spaces and every line ending in
                    // CRLF, as in "Version:\r\n  name (code)\r\n".
                    StringBuilder builder = new StringBuilder("Version:\r\n  ");
                    builder.append(versionName);
                    builder.append(" (");
                    builder.append(versionCode);
                    builder.append(")\r\nPhone:\r\n  ");
                    builder.append(phoneName).append("\r\n  Android ").append(release).append(" (");
                    holder.element = builder.append(sdkInt).append(")\r\nCable:\r\n  hasDoneInit ").append(hasDoneInit)
                            .append("\r\n").append(cableText).append("USB devices:\r\n  ").append(usbText).append("\r\n").toString();
                    if (ecuText != null && ecuText.length() != 0) {
                        // The ECU section is appended last and only when it has at least one line.
                        holder.element = holder.element + "ECU:\r\n" + ecuText + "\r\n";
                    }
                    return Unit.INSTANCE;
                }
                default:
                    throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
            }
        } catch (Throwable throwable) {
            // Passes any throwable, checked or not, to the coroutine machinery unchanged, such as
            // the size exception from case 10.
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The scope in obj is passed to create but not used there; each case builds a fresh
        // instance, runs its body at once, and returns Unit whatever the body produced.
        switch (this.resumeIndex) {
            case 3: {
                // The result of invokeSuspend is dropped and Unit returned.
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
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
    }

    /**
     * Main constructor used by create; scopeValue and input take the roles given by the casts in
     * that method.
     */
    public AppActionCoroutine(Object scopeValue, Object input, Continuation continuation, int index) {
        super(2, continuation);
        this.resumeIndex = index;
        this.scopeValue = scopeValue;
        this.input = input;
    }

    // Joins the lines of a report section, each indented by two spaces.
    private static String indentLines(List<String> lines, String separator) {
        // Separators go only between lines, so there is no trailing separator. Example: ["a", "b"]
        // with "\r\n" gives "  a\r\n  b", and an empty list gives "".
        StringBuilder builder = new StringBuilder();
        for (String line : lines) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append("  ").append(line);
        }
        return builder.toString();
    }

    // Rethrows checked exceptions unchanged, as the suspend bodies may throw them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the throwable leaves without wrapping; the
        // RuntimeException return type is never produced and only lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
