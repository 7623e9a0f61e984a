// Stand-in for the Jaunt web client's com.jaunt.UserAgent: visits a page, fills out and submits its form
// and keeps the cookies, as PageAuthentication does to log in. Requests, redirects, cookies and the proxy
// settings of the system are handed on to Apache HttpClient 4.5, the HTML and its forms to jsoup.
package com.jaunt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.jsoup.Connection.KeyVal;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.FormElement;

public class UserAgent {

	public final Settings settings = new Settings();
	public final Cookies cookies = new Cookies();
	public Document doc;
	public Response response;

	private final BasicCookieStore cookieStore = new BasicCookieStore();
	private final CloseableHttpClient client = HttpClients.custom().setDefaultCookieStore(cookieStore)
			.setRedirectStrategy(new LaxRedirectStrategy()).useSystemProperties().build();

	public Document visit(String url) throws JauntException {
		try {
			return request(new HttpGet(url));
		} catch (IllegalArgumentException e) {
			throw new JauntException("bad URL: " + url, e);
		}
	}

	private Document request(HttpUriRequest request) throws JauntException {
		HttpClientContext context = HttpClientContext.create();
		try (CloseableHttpResponse res = client.execute(request, context)) {
			response = new Response(res.getAllHeaders());
			if (settings.showHeaders) {
				System.out.println(request.getRequestLine());
				System.out.println(res.getStatusLine());
				System.out.print(response.getHeaders());
			}
			int status = res.getStatusLine().getStatusCode();
			if (status >= 400) {
				throw new JauntException(request.getURI() + ": " + res.getStatusLine(), null);
			}
			URI location = request.getURI();
			List<URI> redirects = context.getRedirectLocations();
			if (redirects != null && !redirects.isEmpty()) {
				location = redirects.get(redirects.size() - 1);
			}
			HttpEntity entity = res.getEntity();
			byte[] body = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
			Charset charset = entity == null ? null : ContentType.getOrDefault(entity).getCharset();
			doc = new Document(Jsoup.parse(new ByteArrayInputStream(body),
					charset == null ? null : charset.name(), location.toString()));
			return doc;
		} catch (IOException e) {
			throw new JauntException(request.getURI() + ": " + e.getMessage(), e);
		}
	}

	public static class Settings {

		// print each request's and response's headers
		public boolean showHeaders;
	}

	public class Document {

		private final org.jsoup.nodes.Document page;
		private FormElement form;

		Document(org.jsoup.nodes.Document page) {
			this.page = page;
		}

		// sets the value of the form field of that name
		public void fillout(String name, String value) throws JauntException {
			for (Element element : page.select("form")) {
				for (Element field : ((FormElement) element).elements()) {
					if (field.attr("name").equals(name)) {
						field.val(value);
						form = (FormElement) element;
						return;
					}
				}
			}
			throw new JauntException("no form field " + name + " at " + page.location(), null);
		}

		// submits the form last filled out, or else the page's first form
		public Document submit() throws JauntException {
			if (form == null) {
				Element first = page.selectFirst("form");
				if (first == null) {
					throw new JauntException("no form at " + page.location(), null);
				}
				form = (FormElement) first;
			}
			List<NameValuePair> data = new ArrayList<NameValuePair>();
			for (KeyVal keyVal : form.formData()) {
				data.add(new BasicNameValuePair(keyVal.key(), keyVal.value()));
			}
			String action = form.absUrl("action");
			if (action.isEmpty()) {
				action = page.location();
			}
			if (form.attr("method").equalsIgnoreCase("post")) {
				HttpPost post = new HttpPost(action);
				post.setEntity(new UrlEncodedFormEntity(data, StandardCharsets.UTF_8));
				return request(post);
			}
			try {
				return request(new HttpGet(new URIBuilder(action).addParameters(data).build()));
			} catch (URISyntaxException e) {
				throw new JauntException("bad form action: " + action, e);
			}
		}
	}

	public class Cookies {

		public List<Cookie> getCookies() {
			List<Cookie> list = new ArrayList<Cookie>();
			for (org.apache.http.cookie.Cookie cookie : cookieStore.getCookies()) {
				list.add(new Cookie(cookie.getName(), cookie.getValue(), cookie.getDomain(), cookie.getPath()));
			}
			return list;
		}
	}

	public static class Response {

		private final Header[] headers;

		Response(Header[] headers) {
			this.headers = headers;
		}

		public String getHeaders() {
			StringBuilder text = new StringBuilder();
			for (Header header : headers) {
				text.append(header.getName()).append(": ").append(header.getValue()).append('\n');
			}
			return text.toString();
		}
	}
}
