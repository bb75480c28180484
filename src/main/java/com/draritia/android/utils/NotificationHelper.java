/*
 * Runs, on whichever thread executes it, a blocking TCP server on the given port. It reads UTF-8
 * lines from one client at a time and posts each line as a notification titled with the app name.
 * The next client is accepted only after the current one closes its stream.
 */
package com.draritia.android.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.draritia.android.DraritiaApplication;
import com.draritia.android.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Serves the given port: each line a client sends becomes a notification.
 */
public class NotificationHelper implements Runnable {
	private int port;

	public NotificationHelper(int port) {
		this.port = port;
	}

	@Override
	public void run() {
		Context context = DraritiaApplication.getAppContext();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Each line gets a new id starting at 1, so notifications pile up instead of replacing one
		// another.
		int id = 0;
		try (ServerSocket server = new ServerSocket(port)) {
			// The interrupt flag is checked only between clients, while accept() itself keeps
			// blocking.
			while (!Thread.currentThread().isInterrupted()) {
				try (Socket client = server.accept();
					 BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"))) {
					String line;
					while ((line = in.readLine()) != null) {
						manager.notify(++id, new Notification.Builder(context)
							.setSmallIcon(R.drawable.logo_big)
							.setContentTitle(context.getString(R.string.app_name))
							.setContentText(line)
							.build());
					}
				}
			}
		} catch (Exception e) {
			// Any exception, including a port already in use, ends the server here.
			Logger.debug("NOTIFY", "Notification server stopped: " + e.getMessage());
		}
	}
}
