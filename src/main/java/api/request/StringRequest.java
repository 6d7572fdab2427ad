package api.request;

import java.io.UnsupportedEncodingException;

import b1.k_2;
import b1.m_2;
import b1.n_2;
import b1.p_2;
import c1.g_2;

/**
 * Delivers the whole response body as one String. An unsupported charset name is returned as an
 * error instead of being thrown.
 */
public final class StringRequest extends n_2<String> {

	private final p_2.b_2<String> listener;

	public StringRequest(String url, p_2.b_2<String> onSuccess, p_2.a_2 errorListener) {
		super(0, url, errorListener);
		this.listener = onSuccess;
	}

	@Override
	protected p_2<String> I(k_2 response) {
		try {
			String charset = g_2.f(response.c, "utf-8");
			String parsed = new String(response.b, charset);
			return p_2.c(parsed, g_2.e(response));
		} catch (UnsupportedEncodingException e) {
			return p_2.a(new m_2(e));
		}
	}

	@Override
	protected void f(String response) {
		listener.b(response);
	}
}
