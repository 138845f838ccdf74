/*
 * Turns any Throwable into a display message, checking in order: a DNS lookup failure, a
 * JSONClient server error, the localized message, the plain message, and finally a generic text
 * naming the exception class.
 */
package com.dalnetra.util;

import android.text.TextUtils;

import com.dalnetra.manager.JSONClient;
import com.dalnetra.writer.R;
import com.dalnetra.writer.WriterApp;

import java.net.UnknownHostException;

import org.apache.http.StatusLine;

public class ErrorUtils {
	public static String getMessage(Throwable e) {
		String message;
		if (e instanceof UnknownHostException) {
			message = WriterApp.getInstance().getString(R.string.error_dns_format, e.getMessage());
		} else if (e instanceof JSONClient.ServerError) {
			StatusLine status = ((JSONClient.ServerError)e).getStatusLine();
			// Shows the HTTP status code and reason phrase, for example "404 Not Found".
			message = String.format("%s %s", status.getStatusCode(), status.getReasonPhrase());
		} else if (!TextUtils.isEmpty(e.getLocalizedMessage())) {
			message = e.getLocalizedMessage();
		} else if (!TextUtils.isEmpty(e.getMessage())) {
			message = e.getMessage();
		} else {
			// Depends on WriterApp.getInstance() being set, which happens only once the
			// application's onCreate has run.
			message = WriterApp.getInstance().getString(R.string.unknown_error_format, e.getClass().getName());
		}
		return message;
	}
}
