/*
 * Parses a page string into a DOM Document after substituting special characters, and tags the
 * document with a tracking page id when perf testing or tracking is on. Errors reach the user
 * through render.errorAlert, both from the parser's error handler, which shows the failing line
 * with its neighbours, and from caught exceptions, in which case null is returned.
 */
package com.zalnolia.emp;

import android.app.Activity;

import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.render.InstructTask;
import com.zalnolia.emp.security.adapter.HMacAdapter;
import com.zalnolia.emp.tool.EMPConfig;
import com.zalnolia.emp.tool.Utils;
import com.zalnolia.emp.track.EMPTrackPage;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ParserTask extends InstructTask {
	private EMPRender render = null;

	public ParserTask(EMPRender render, String pageID) {
		super(pageID);
		this.render = render;
	}

	public Document parse(String content) {
		Utils.printLog("ParserTask-doRun", "zzzzzz Parser thread id: " + Thread.currentThread().getId()
				+ '\n' + "~~~~~~~~~~~~~~~~~~~~~~~content:begin~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~" + '\n'
				+ content + '\n' + "~~~~~~~~~~~~~~~~~~~~~~~content:end~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");

		return parseDocument(content);
	}



	private Document parseDocument(String content) {

		long start = System.currentTimeMillis();

		String pageId = null;
		// The key is the SHA-1 of the content before character substitution; null content gives a
		// null key.
		if (EMPConfig.newInstance().isPerfTestOn() || EMPConfig.newInstance().isTrack()) {
		String key = (content == null) ? null : new String(HMacAdapter.SHA1(content.getBytes()));
		pageId = EMPTrackPage.getInstance().getPageID(key);
		}
	
		// Substitution comes before the handler is built, so line numbers in error messages refer
		// to this substituted text.
		content = Utils.insteadOfSpecillCharacter(content, true);
		
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new ParserErrorHandler(content));
			// external entities are resolved to empty content instead of being fetched
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			byte[] stringBytes = content.getBytes("utf-8");
			ByteArrayInputStream buffer = new ByteArrayInputStream(stringBytes);
			Document doc = builder.parse(new InputSource(buffer));
			// Dropping these references lets the System.gc call in finally reclaim the byte copy.
			stringBytes = null;
			buffer.close();
			buffer = null;
			
			if (EMPConfig.newInstance().isPerfTestOn() || EMPConfig.newInstance().isTrack()) {
			doc.setUserData("user_data_page_id", pageId, null);
			}

			return doc;
		} catch (SAXParseException e) {
			render.errorAlert("报文解析异常");
			Utils.printException(e);
		} catch (Exception e) {
			render.errorAlert("报文格式有错: " + content);
			Utils.printException(e);
		} finally {
			// Runs on success and on failure; end is read after gc, so the logged parse time
			// includes the collection.
			System.gc();
			long end = System.currentTimeMillis();

			Utils.printLog("ParserTask", "~~~~解析时长 : " + (end - start) + " 毫秒 ");
		}

		return null;
	}

	private class ParserErrorHandler implements ErrorHandler {
		private final String content;

		ParserErrorHandler(String content) {
			this.content = content;
		}

		/**
		 * Warnings are ignored, while errors and fatal errors both go to showParseError with the
		 * substituted content.
		 */
		@Override
		public void warning(SAXParseException exception) throws SAXException {
		}

		@Override
		public void fatalError(SAXParseException exception) throws SAXException {
			showParseError(null, exception, content);
		}

		@Override
		public void error(SAXParseException exception) throws SAXException {
			showParseError(null, exception, content);
		}
	}

	public void showParseError(Activity activity, SAXParseException e, String content) {
		StringBuffer msg = new StringBuffer(e.getMessage());
		// Known parser message fragments are replaced by a localized message with line and column;
		// any other message is kept as the parser wrote it.
		if (msg.indexOf("mismatched tag") >= 0 || msg.indexOf("no element found") >= 0) {
			msg = new StringBuffer();
			msg.append("第").append(e.getLineNumber()).append("行第").append(e.getColumnNumber())
					.append("列，节点不匹配。可能当前位置节点没有对应的开始节点。");
		} else if (msg.indexOf("not well-formed") >= 0) {
			msg = new StringBuffer();
			msg.append("第").append(e.getLineNumber()).append("行第").append(e.getColumnNumber())
					.append("列，报文格式错误。");
		} else if (msg.indexOf("syntax error") >= 0) {
			msg = new StringBuffer();
			msg.append("第").append(e.getLineNumber()).append("行第").append(e.getColumnNumber())
					.append("列，报文语法错误。");
		}
		if (content != null) {
			String[] lines = content.split("\n");
			int lindx = e.getLineNumber() - 1;
			if (lindx > 0) {
				msg.append('\n').append(lindx).append(':').append(lines[lindx - 1]);
			}
			msg.append('\n').append(lindx + 1).append(':').append(lines[lindx]);
			if (lindx < (lines.length - 1)) {
				msg.append('\n').append(lindx + 2).append(':').append(lines[lindx + 1]);
			}
		}
		render.errorAlert(msg.toString());
	}

	@Override
	public Object execute(Object input) {
		return parse((String) input);
	}
}
