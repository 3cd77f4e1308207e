/*
 * Sends a message report to a fixed HTTP endpoint without blocking the main thread. reportP2000
 * runs an AsyncTask whose background step appends the message's report parameters to the URL and
 * issues a GET through http. http reads the whole response body into a string. Any exception
 * during the request is swallowed and gives an empty string, and the report path discards the
 * response.
 */
package nl.pelnevik.api.api;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Reporter {

	public static void reportP2000(final p2000Message _reportData) {
		new AsyncTask<p2000Message, p2000Message, p2000Message>() {
		@Override
		protected p2000Message doInBackground(p2000Message... _myParams) {
			p2000Message pm = _myParams[0];

			String postUrl = pm.getReportParams();

			Reporter.http("https://files.example/p2000-report.php" + postUrl);

			return pm;
		}
		}.execute(_reportData);
	}

	/**
	 * Returns an empty string when the response has no body or when the request throws.
	 */
	protected static String http(String sURL) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(sURL);

		// Execute HTTP Get Request
		InputStream inputStream = null;
		String result = "";

		try {
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();

			if(entity != null) {
				inputStream = entity.getContent();
				String s = convertStreamToString(inputStream);
				inputStream.close();
				result = s;
			}
		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * Each line read gets a newline appended, so a non-empty body always ends with one; the stream
	 * is closed in finally even if reading fails.
	 */
	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}
}
