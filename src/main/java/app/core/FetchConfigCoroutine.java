/*
 * Runs a blocking HTTP GET of baseUrl plus "/v1/config" through the shared SupermapApi.client and
 * yields whether the response was successful as a Boolean. invoke builds a fresh instance with
 * create and runs it at once; nothing in it suspends.
 */
package app.core;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.connection.RealCall;

	public final class FetchConfigCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
		public final String baseUrl;

		public FetchConfigCoroutine(String baseUrl, Continuation completion) {
			super(2, completion);
			this.baseUrl = baseUrl;
		}

		@Override
		public final Object invoke(Object a, Object b) {
			// The scope argument is ignored; only the Continuation carries over to the new
			// instance.
			return ((FetchConfigCoroutine) create((CoroutineScope) a, (Continuation) b)).invokeSuspend(kotlin.Unit.INSTANCE);
		}

		@Override
		public final Continuation create(Object value, Continuation completion) {
			return new FetchConfigCoroutine(this.baseUrl, completion);
		}

		@Override
		public final Object invokeSuspend(Object result) {
			CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
			ResultKt.throwOnFailure(result);
			OkHttpClient client = SupermapApi.client;
			Request.Builder requestBuilder = new Request.Builder();
			requestBuilder.url(this.baseUrl + "/v1/config");
			Request httpRequest = (requestBuilder.build());
			client.getClass();
			// execute blocks the calling thread and throws on a network failure before any
			// response exists to close.
			Response httpResponse = ((new RealCall(client, httpRequest, false)).execute());
			Boolean isEnabled;
			// If reading the status throws, the response is closed with that throwable attached
			// and the throwable is rethrown; otherwise the response is closed before the Boolean
			// is returned.
			try {
				isEnabled = Boolean.valueOf(httpResponse.isSuccessful());
			} catch (Throwable th) {
				try {
					throw th;
				} finally {
					CloseableKt.closeFinally(httpResponse, th);
				}
			}
			CloseableKt.closeFinally(httpResponse, null);
			return isEnabled;
		}
	}
