/*
 * Runs one of two blocking I/O jobs as a coroutine body, chosen by the constructor used. Mode 0
 * copies a local file into a content Uri and returns the byte count. Mode 1 reads a Uri, parses it
 * as ECU data and puts a display text into a holder. invoke clones the job through create and runs
 * invokeSuspend at once, so each launch gets a fresh instance that shares the same holders.
 */
package app.ecu;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;

import app.util.AppHolder;
import app.util.IoUtils;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import kotlin.ResultKt;
import kotlinx.coroutines.CoroutineScope;

// Copies a file to a document (mode 0) or reads the info of a BIN file (mode 1)
public final class FileTransferJob extends SuspendLambda implements Function2<Object, Object, Object> {

	public final int mode;
	public final Ref.ObjectRef inputHolder;
	public final Uri uri;
	/**
	 * Receives the OutputStream in mode 0 and the parsed EcuInfo in mode 1.
	 */
	public final Ref.ObjectRef outputHolder;
	/**
	 * Holds the source File in mode 0 and the result holder in mode 1; create casts it back
	 * according to the mode.
	 */
	public final Serializable payload;

	// Mode 0: File transfer (FileInputStream -> ContentResolver.openOutputStream) streaming 1MB chunks
	public FileTransferJob(Ref.ObjectRef inputHolder, File sourceFile, Ref.ObjectRef outputStreamHolder, Uri targetUri, Continuation completion) {
		// Arity 2 matches the scope and continuation that invoke receives.
		super(2, completion);
		mode = 0;
		this.inputHolder = inputHolder;
		this.payload = sourceFile;
		this.outputHolder = outputStreamHolder;
		this.uri = targetUri;
	}

	// Mode 1: BIN file parsing (read URI -> parse ECU info -> build description)
	public FileTransferJob(Ref.ObjectRef rawDataHolder, Uri sourceUri, Ref.ObjectRef ecuInfoHolder, Ref.ObjectRef resultHolder, Continuation completion) {
		super(2, completion);
		mode = 1;
		this.inputHolder = rawDataHolder;
		this.uri = sourceUri;
		this.outputHolder = ecuInfoHolder;
		this.payload = resultHolder;
	}

	@Override
	public final Continuation create(Object value, Continuation completion) {
		// Swaps the argument order onto the overload that builds the copy.
		return create(completion, value);
	}

	public final Continuation create(Continuation completion, Object value) {
		switch (mode) {
			case 0: {
				File source = (File) payload;
				Ref.ObjectRef target = outputHolder;
				Uri targetUri = uri;
				return new FileTransferJob(inputHolder, source, target, targetUri, completion);
			}
			default: {
				Ref.ObjectRef resultHolder = (Ref.ObjectRef) payload;
				return new FileTransferJob(inputHolder, uri, outputHolder, resultHolder, completion);
			}
		}
	}

	@Override
	public final Object invokeSuspend(Object data) {
		try {
			switch (mode) {
				case 0: {
					// Copies source file to target output stream in 1MB chunks
					ResultKt.throwOnFailure(data);
					FileInputStream fis = new FileInputStream((File) payload);
					// Each stream goes into its holder as soon as it is opened, so the holder is
					// already set if a later step throws.
					inputHolder.element = fis;
					Context context = AppHolder.app;
					ContentResolver resolver = context.getContentResolver();
					OutputStream os = resolver.openOutputStream(uri);
					outputHolder.element = os;
					// openOutputStream can return null, and that case becomes an exception naming
					// the Uri.
					if (os == null) {
						throw new Exception("failed open " + uri);
					}
					InputStream is = (InputStream) inputHolder.element;
					byte[] buf = new byte[1048576];
					SystemClock.elapsedRealtime();
					long total = 0;
					while (true) {
						int bytesRead = is.read(buf);
						// read returns -1 at the end of the stream, which ends the loop; total is
						// the sum of all writes, so a 2.5MB source returns 2621440.
						if (bytesRead <= 0) break;
						os.write(buf, 0, bytesRead);
						total += bytesRead;
					}
					return new Long(total);
				}
				default: {
					// Parses BIN file: reads URI -> ECU info -> name and description
					ResultKt.throwOnFailure(data);
					Uri uri = this.uri;
					byte[] rawBytes = IoUtils.readUriBytes(uri);
					inputHolder.element = rawBytes;
					byte[] raw = (byte[]) inputHolder.element;
					// Exactly 4096 or 8192 bytes selects EcuImage; any other size is parsed as
					// BinInfo.
					EcuInfo ecuInfo = raw.length == 4096 || raw.length == 8192
							? new EcuImage()
							: new BinInfo();
					outputHolder.element = ecuInfo;
					((EcuInfo) outputHolder.element).parse((byte[]) inputHolder.element);
					EcuInfo parsed = (EcuInfo) outputHolder.element;
					// The data counts as recognised when any of part number, software version or
					// hardware version was found; otherwise the job fails with "Info not found".
					if (parsed.partNum != null || parsed.softVer != null
							|| parsed.hardVer != null) {
						String name = IoUtils.getDisplayName(uri);
						// The name is cut at the first ".bin", case-sensitively, so "dump.bin"
						// gives "dump" while "DUMP.BIN" stays whole; a missing name becomes
						// "noname".
						CharSequence filename = (CharSequence) StringsKt.split(
								name != null ? name : "noname",
								new String[]{".bin"}, false, 0).get(0);
						((Ref.ObjectRef) payload).element = new SpannableStringBuilder(filename)
								.append("\n\n")
								.append(EcuInfo.describe((EcuInfo) outputHolder.element));
						return Unit.INSTANCE;
					}
					throw new Exception("Info not found");
				}
			}
		} catch (Throwable thrown) {
			// sneakyThrow rethrows the same Throwable, so checked I/O exceptions leave
			// invokeSuspend without being wrapped.
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public final Object invoke(Object scopeArg, Object continuationArg) {
		// Mode 0 passes on the Long from invokeSuspend; mode 1 returns Unit, since its output sits
		// in the payload holder.
		switch (mode) {
			case 0: {
				FileTransferJob job = this;
				CoroutineScope scope = (CoroutineScope) scopeArg;
				Continuation cont = (Continuation) continuationArg;
				return ((FileTransferJob) job.create(cont,
						scope)).invokeSuspend(Unit.INSTANCE);
			}
			default: {
				FileTransferJob job = this;
				CoroutineScope scope = (CoroutineScope) scopeArg;
				Continuation cont = (Continuation) continuationArg;
				job = (FileTransferJob) job.create(cont, scope);
				Unit result = Unit.INSTANCE;
				job.invokeSuspend(result);
				return result;
			}
		}
	}

	// Rethrows checked exceptions without declaring them
	static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original Throwable is thrown and the declared
		// RuntimeException is never returned.
		throw (T) thrown;
	}

}
