/*
 * Sends blocking HTTP POST and GET requests and returns the whole response body as bytes. It also
 * picks pairs of server URLs from the client config and starts a MessageSender on a background
 * thread. A shared listener list, guarded by one lock, collects Settable objects.
 */
package com.tm.util;

import android.support.annotation.NonNull;

import com.tm.monitoring.CoreConfig;
import com.tm.monitoring.CoreMediator;
import com.tm.system.SystemInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class NetworkRequests {

  /**
   * addListener and clearListeners both synchronize on lock; addListener recreates the list if it
   * has been set to null.
   */
  static List<Settable> listeners = new ArrayList<Settable>();
  private static final Object lock = new Object();

  /**
   * Opens a connection to the given URL, or returns null if the URL is null.
   */
  private static HttpURLConnection openConnection(@NonNull URL url)
      throws IOException {
    if (url == null) {
      return null;
    }
    return (HttpURLConnection) url.openConnection();
  }

  /**
   * Connects, writes postData as bytes, then reads the response in 1024-byte chunks until read
   * returns -1. A timeoutMs of zero or less leaves the connect timeout at its default, and only
   * the connect phase is limited. Any IOException reaches the caller after the finally block
   * disconnects and closes the streams.
   */
  public static byte[] post(String host, @NonNull String postData,
      int timeoutMs) throws IOException {
    HttpURLConnection client = openConnection(new URL(host));
    if (client == null) {
      return null;
    }

    OutputStream os = null;
    InputStream is = null;
    ByteArrayOutputStream bos = null;

    try {
      client.setDoInput(true);
      client.setDoOutput(true);
      client.setRequestMethod("POST");
      client.setRequestProperty("Content-Type",
          "application/x-www-form-urlencoded");
      client.setRequestProperty("Content-Length",
          String.valueOf(postData.length()));

      if (timeoutMs > 0) {
        client.setConnectTimeout(timeoutMs);
      }

      client.connect();
      os = client.getOutputStream();
      os.write(postData.getBytes());
      os.flush();
      os.close();

      is = client.getInputStream();
      bos = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int readCount = is.read(buffer);
      while (readCount > -1) {
        bos.write(buffer, 0, readCount);
        readCount = is.read(buffer);
      }
      return bos.toByteArray();
    } finally {
      client.disconnect();
      DataCodec.closeQuietly(is);
      DataCodec.closeQuietly(bos);
    }
  }

  /**
   * The URL is host and requestName joined as given, with nothing inserted between them; the body
   * is read the same way as in post.
   */
  public static byte[] get(String host, @NonNull String requestName,
      int timeoutMs) throws IOException {
    HttpURLConnection client = openConnection(new URL(host + requestName));
    if (client == null) {
      return null;
    }

    InputStream is = null;
    ByteArrayOutputStream bos = null;

    try {
      client.setDoInput(true);
      client.setRequestMethod("GET");

      if (timeoutMs > 0) {
        client.setConnectTimeout(timeoutMs);
      }

      client.connect();

      is = client.getInputStream();
      bos = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int readCount = is.read(buffer);
      while (readCount > -1) {
        bos.write(buffer, 0, readCount);
        readCount = is.read(buffer);
      }
      return bos.toByteArray();
    } finally {
      client.disconnect();
      DataCodec.closeQuietly(is);
      DataCodec.closeQuietly(bos);
    }
  }

  /**
   * Returns a two-element URL array, or null when there is no client config. Settings 26200, 1 and
   * 2 each repeat a single address twice. Any other value returns both servers, Lz02 first when
   * the current timestamp is even and Lz01 first when it is odd.
   */
  static String[] getUrls(int settings) {
    String urls[] = null;
    CoreConfig cfg = CoreMediator.getClientConfig();

    if (cfg != null) {
      final String storeServiceUrl = cfg.getStoreServiceUrl();

      if (26200 == settings) {
        urls = new String[] { cfg.getLzRt01() + storeServiceUrl,
            cfg.getLzRt01() + storeServiceUrl };
      } else if (1 == settings) {
        urls = new String[] { cfg.getLzRtic01() + storeServiceUrl,
            cfg.getLzRtic01() + storeServiceUrl };
      } else if (2 == settings) {
        urls = new String[] { cfg.getUrlFmt() + "/Tag/",
            cfg.getUrlFmt() + "/Tag/" };
      } else if (SystemInfo.getCurrentTimestamp() % 2 == 0) {
        // the timestamp parity decides which server is tried first
        urls = new String[] { cfg.getLz02() + storeServiceUrl,
            cfg.getLz01() + storeServiceUrl };
      } else {
        urls = new String[] { cfg.getLz01() + storeServiceUrl,
            cfg.getLz02() + storeServiceUrl };
      }
    }
    return urls;
  }

  /**
   * Each call starts a new thread; a failure to create or start it is reported to CoreMediator,
   * not thrown.
   */
  public static void runAsync(ReportSettings settings) {
    try {
      new Thread(new MessageSender(settings)).start();
    } catch (Exception e) {
      CoreMediator.reportException(e);
    }
  }

  /**
   * A listener already in the list, as judged by equals through contains, is not added again.
   */
  public static void addListener(Settable listener) {
    synchronized (lock) {
      if (listeners == null) {
        listeners = new ArrayList<Settable>();
      }
      if (!listeners.contains(listener)) {
        listeners.add(listener);
      }
    }
  }

  public static void clearListeners() {
    synchronized (lock) {
      if (listeners != null) {
        listeners.clear();
      }
    }
  }
}
