package com.zalnolia.emp.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The APK download of corp.install (LuaCorp): a GET of &lt;server&gt;/corp/&lt;name&gt;.apk, to which the
 * client may append "&amp;&lt;cookie&gt;" (or "?.." as given), answers a small archive; other names
 * under /corp/ answer 404.
 */
public class CorpRoutes {

	public static final String PREFIX = "/corp/";

	/**
	 * The archive served as the APK: one entry of 200 KB that does not compress, so the client
	 * reads it in several parts and reports progress more than once.
	 */
	public static final byte[] APK = apk();

	public static void register(StandInServer server) {
		server.route(PREFIX, new StandInServer.Route() {
			public StandInServer.Reply handle(StandInServer.Request request) {
				String name = request.path.substring(PREFIX.length());
				if (name.indexOf('&') >= 0) {
					name = name.substring(0, name.indexOf('&'));
				}
				if (!name.endsWith(".apk")) {
					return null;
				}
				return new StandInServer.Reply("application/vnd.android.package-archive", APK);
			}
		});
	}

	private static byte[] apk() {
		try {
			byte[] content = new byte[200 * 1024];
			// The single entry holds only random bytes from a fixed seed, so the archive is the
			// same on every run but, unlike a real APK, cannot be installed.
			new Random(1).nextBytes(content);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(out);
			zip.putNextEntry(new ZipEntry("classes.dex"));
			zip.write(content);
			zip.closeEntry();
			zip.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
