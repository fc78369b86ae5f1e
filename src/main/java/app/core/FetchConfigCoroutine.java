package app.core;

import I2.x_2;
import W2.j_2;
import a3.l_2;
import q2.d_2;
import r2.a;
import s2.i;
import z2.e_2;

	/**
	 * Runs one blocking request to baseUrl plus "/v1/config". It never returns the suspended
	 * marker.
	 */
	public final class FetchConfigCoroutine extends i implements e_2 {
		public final String baseUrl;

		public FetchConfigCoroutine(String baseUrl, d_2 completion) {
			super(2, completion);
			this.baseUrl = baseUrl;
		}

		@Override
		public final Object invoke(Object a, Object b) {
			return ((FetchConfigCoroutine) k((x_2) a, (d_2) b)).m(m2.n_2.a);
		}

		@Override
		public final d_2 k(Object value, d_2 completion) {
			return new FetchConfigCoroutine(this.baseUrl, completion);
		}

		@Override
		public final Object m(Object result) {
			a suspended = a.COROUTINE_SUSPENDED;
			l_2.J(result);
			S2.t_2 client = SupermapApi.client;
			A0.r_2 requestBuilder = new A0.r_2();
			// A trailing slash in baseUrl yields a double slash in the path.
			requestBuilder.n(this.baseUrl + "/v1/config");
			S2.w_2 httpRequest = (requestBuilder.f());
			client.getClass();
			S2.A_2 httpResponse = ((new j_2(client, httpRequest, false)).f());
			Boolean isEnabled;
			// The response is closed on both paths: with the thrown error attached on failure,
			// with null on success.
			try {
				isEnabled = Boolean.valueOf(httpResponse.f());
			} catch (Throwable th) {
				try {
					throw th;
				} finally {
					z.y_2.a(httpResponse, th);
				}
			}
			z.y_2.a(httpResponse, null);
			return isEnabled;
		}
	}
