package com.ixdavan.mmid.MobileSDK;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The public calls of the SDK. Each call becomes one operation on the config's queue. An operation
 * does its blocking work on a thread of its own and then, on the main thread, hands its result to
 * the result-ready object and leaves the queue, which starts the next waiting operation.
 * A cancelled operation reports nothing.
 */
public class GNOperations
{
	private GNOperations()
	{
	}

	/**
	 * Fingerprints the music file at path (wav, mp3, mp4, m4a, 3gp).
	 */
	public static void fingerprintMIDFileFromFile(GNFingerprintResultReady resultReady, GNConfig config, String path)
	{
		enque(config, new FingerprintFileOperation(config, resultReady, path));
	}

	/**
	 * Looks up the album of a fingerprint made by fingerprintMIDFileFromFile.
	 */
	public static void searchByFingerprint(GNSearchResultReady resultReady, GNConfig config, String fingerprintData)
	{
		GNSearchResult result = new GNSearchResult(config);
		result.setFingerprintData(fingerprintData);
		GNOperationCallback callback = new GNOperationCallback(config);
		GNPostHandler handler = new GNAlbumCoverArtPostHandler(config, resultReady, result, callback);
		enque(config, new WebOperation(config, resultReady, result, handler, callback));
	}

	/**
	 * Searches albums by artist, album title and track title; null terms are left empty.
	 */
	public static void searchByText(GNSearchResultReady resultReady, GNConfig config, String artist, String album, String track)
	{
		GNSearchResult result = new GNSearchResult(config);
		GNOperationCallback callback = new GNOperationCallback(config);
		GNPostHandler handler = new GNTextSearchPostHandler(config, resultReady, result, callback, artist, album, track);
		enque(config, new WebOperation(config, resultReady, result, handler, callback));
	}

	/**
	 * Fetches the album with the given id.
	 */
	public static void fetchByAlbumId(GNSearchResultReady resultReady, GNConfig config, String albumId)
	{
		GNSearchResult result = new GNSearchResult(config);
		GNOperationCallback callback = new GNOperationCallback(config);
		GNPostHandler handler = new GNAlbumFetchFromIDPostHandler(config, resultReady, result, callback, albumId);
		enque(config, new WebOperation(config, resultReady, result, handler, callback));
	}

	/**
	 * Cancels every operation reporting to resultReady: a waiting one leaves the queue, a running
	 * one is dropped. No result is reported for them.
	 */
	public static void cancel(GNSearchResultReady resultReady)
	{
		cancelOperationsOf(resultReady);
	}

	public static void cancel(GNFingerprintResultReady resultReady)
	{
		cancelOperationsOf(resultReady);
	}

	static String stackTraceToString(Exception ex)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.println();
		ex.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	// ------------------------------------------------------------------------
	// Queue access. The queue is not thread safe; every use of it locks it.
	// ------------------------------------------------------------------------

	// every queue that ever got an operation, so that cancel() can find them
	private static final Set<GNOperationQueue> queues = Collections.newSetFromMap(new WeakHashMap<GNOperationQueue, Boolean>());

	private static void enque(GNConfig config, BaseOperation op)
	{
		GNOperationQueue queue = config.getOpQueue();
		synchronized (queues)
		{
			queues.add(queue);
		}
		synchronized (queue)
		{
			queue.enque(op);
		}
	}

	private static void cancelOperationsOf(Object resultReady)
	{
		ArrayList<GNOperationQueue> known;
		synchronized (queues)
		{
			known = new ArrayList<GNOperationQueue>(queues);
		}
		for (GNOperationQueue queue : known)
		{
			synchronized (queue)
			{
				ArrayList<GNOperation> all = new ArrayList<GNOperation>(queue.waiting);
				all.addAll(queue.executing);
				for (GNOperation op : all)
				{
					if (op instanceof BaseOperation && ((BaseOperation) op).resultReady == resultReady)
					{
						BaseOperation baseOp = (BaseOperation) op;
						if (!baseOp.cancelled)
						{
							baseOp.cancelled = true;
							queue.removeFromQueue(baseOp);
						}
					}
				}
			}
		}
	}

	// ------------------------------------------------------------------------
	// Operations
	// ------------------------------------------------------------------------

	/**
	 * Runs work() on its own thread, then deliver() on the main thread unless cancelled.
	 */
	private static abstract class BaseOperation implements GNOperation, Runnable
	{
		final GNConfig config;
		final Object resultReady;
		final Handler mainHandler;
		volatile boolean cancelled;

		BaseOperation(GNConfig inConfig, Object inResultReady)
		{
			this.config = inConfig;
			this.resultReady = inResultReady;
			this.mainHandler = new Handler(Looper.getMainLooper());
			this.cancelled = false;
		}

		public void executeOperation()
		{
			Thread thread = new Thread(this, "GNOperation");
			thread.start();
		}

		public void run()
		{
			work();
			mainHandler.post(new Runnable()
			{
				public void run()
				{
					finish();
				}
			});
		}

		private void finish()
		{
			GNOperationQueue queue = config.getOpQueue();
			synchronized (queue)
			{
				// cancel() has already taken a cancelled operation off the queue; from here on
				// cancel() leaves this one alone, as it reports and leaves the queue itself
				if (cancelled) return;
				cancelled = true;
			}
			try
			{
				deliver();
			}
			finally
			{
				synchronized (queue)
				{
					queue.removeFromQueue(this);
				}
			}
		}

		/** The blocking work; a cancelled operation skips what nobody else waits for. */
		abstract void work();

		abstract void deliver();
	}

	private static class FingerprintFileOperation extends BaseOperation
	{
		private final String path;
		private final GNFingerprintResult result;

		FingerprintFileOperation(GNConfig inConfig, GNFingerprintResultReady inResultReady, String inPath)
		{
			super(inConfig, inResultReady);
			this.path = inPath;
			this.result = new GNFingerprintResult(inConfig);
		}

		void work()
		{
			if (cancelled) return;
			GNOperationCallback callback = new GNOperationCallback(config);
			try
			{
				callback.fpxStatusUpdate(GNStatusEnum.FINGERPRINTING, "Fingerprinting", 0);
				FPXJNI fpx = new FPXJNI();
				File file = new File(path);
				String[] meta = fpx.fingerprintMIDFileFromFile(file, callback, config);
				if (meta[1] != null)
				{
					result.setFingerprintData(meta[1]);
				}
				else
				{
					// a missing or unsupported file is a general failure, the rest failed fingerprinting
					boolean usableFile = file.exists() && new DECODERJNI().setSource(file.getAbsolutePath());
					result.setErrCode(usableFile ? GNResult.FPXFingerprintingFailure : GNResult.FPXFailure);
					result.setErrMessage(meta[0]);
				}
			}
			catch (Exception ex)
			{
				result.setErrCode(GNResult.FPXFailure);
				result.setErrMessage("fingerprinting failed: " + ex.getMessage());
				callback.fpxDebugMsg(stackTraceToString(ex));
			}
			callback.fpxStatusUpdate(GNStatusEnum.IDLE, "Fingerprinting done", 100);
		}

		void deliver()
		{
			((GNFingerprintResultReady) resultReady).GNResultReady(result);
		}
	}

	/**
	 * Posts one query through its post handler, registering first when the config needs it.
	 */
	private static class WebOperation extends BaseOperation
	{
		private final GNSearchResult result;
		private final GNPostHandler handler;
		private final GNOperationCallback callback;
		private boolean registers;

		WebOperation(GNConfig inConfig, GNSearchResultReady inResultReady, GNSearchResult inResult, GNPostHandler inHandler, GNOperationCallback inCallback)
		{
			super(inConfig, inResultReady);
			this.result = inResult;
			this.handler = inHandler;
			this.callback = inCallback;
			this.registers = false;
		}

		@Override
		public void executeOperation()
		{
			// Decided here, under the queue's lock, so that operations queued from now on wait
			registers = config.isRegisterNeeded();
			if (registers)
			{
				config.setRegisterResultPending(true);
			}
			super.executeOperation();
		}

		void work()
		{
			try
			{
				// A registration runs even when its operation is cancelled, as others wait for it
				if (registers)
				{
					if (!register()) return;
				}
				else
				{
					waitForRegistration();
				}
				if (cancelled) return;
				if (config.isRegisterInvalidClientIdFailure())
				{
					result.setErrCode(GNResult.WSRegistrationInvalidClientIdFailure);
					result.setErrMessage("Invalid clientId");
					return;
				}
				callback.fpxStatusUpdate(GNStatusEnum.WEBSERVICES, "Querying webservices", 0);
				String queryXML = handler.formatXML();
				handler.doPost(queryXML);
				callback.fpxStatusUpdate(GNStatusEnum.IDLE, "Webservices done", 100);
			}
			catch (Exception ex)
			{
				result.setErrCode(GNResult.UnhandledError);
				result.setErrMessage("webservices operation failed: " + ex.getMessage());
				callback.fpxDebugMsg(stackTraceToString(ex));
			}
		}

		/**
		 * Returns true when the registration worked; otherwise the result carries its error.
		 */
		private boolean register()
		{
			GNRegistrationPostHandler registration = new GNRegistrationPostHandler(config, callback);
			GNResult registerResult = registration.getResult();
			try
			{
				registration.doPost(registration.formatXML());
				if (!registerResult.isFailure())
				{
					registration.saveUserId();
				}
				else if (registerResult.getErrCode() == GNResult.WSRegistrationInvalidClientIdFailure)
				{
					config.setRegisterInvalidClientIdFailure(true);
				}
			}
			catch (Exception ex)
			{
				registerResult.setErrCode(GNResult.WSRegistrationFailure);
				registerResult.setErrMessage("registration failed: " + ex.getMessage());
				callback.fpxDebugMsg(stackTraceToString(ex));
			}
			finally
			{
				config.setRegisterResultPending(false);
			}

			final boolean worked = !registerResult.isFailure();
			final GNResult loginResult = registerResult;
			mainHandler.post(new Runnable()
			{
				public void run()
				{
					GNOperationQueue queue = config.getOpQueue();
					synchronized (queue)
					{
						if (worked) queue.webservicesLoginWorked();
						else queue.webservicesLoginFailed(loginResult);
					}
				}
			});
			if (!worked)
			{
				result.setErrCode(registerResult.getErrCode());
				result.setErrMessage(registerResult.getErrMessage());
			}
			return worked;
		}

		/**
		 * An operation started while another one registers waits for that registration.
		 */
		private void waitForRegistration() throws InterruptedException
		{
			while (config.isRegisterResultPending() && !cancelled)
			{
				Thread.sleep(20);
			}
		}

		void deliver()
		{
			((GNSearchResultReady) resultReady).GNResultReady(result);
		}
	}

	/**
	 * Sends fingerprinting and webservices messages to the config's debug log.
	 */
	private static class GNOperationCallback implements FPXCallback
	{
		private final GNConfig config;

		GNOperationCallback(GNConfig inConfig)
		{
			this.config = inConfig;
		}

		public void fpxDebugMsg(String msg)
		{
			config.appendToDebugLog(msg);
		}

		public void fpxStatusUpdate(GNStatusEnum status, String msg, int percentDone)
		{
			config.appendToDebugLog("status " + status + ": " + msg + " (" + percentDone + "%)");
		}
	}
}
