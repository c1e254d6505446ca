/*
 * Turns page and script requests into chains of InstructTask steps and runs them either in order
 * on one background worker or directly on the caller's thread. Queued work goes through the shared
 * InstructQueue: submit methods enqueue, TaskWorker dequeues and runs each task, and shutdown
 * marks the queue finished so the worker clears it and stops. A page chain parses SLT, then XML,
 * composes the view and ends with a Lua buffer task, with an optional tracking step in front. The
 * style maps set by loadPage are reused by later page chains.
 */
package com.zalnolia.emp;

import android.os.Looper;

import com.zalnolia.emp.data.Resources;
import com.zalnolia.emp.lua.EMPLua;
import com.zalnolia.emp.lua.LuaMetatable;
import com.zalnolia.emp.lua.java.CLEntity;
import com.zalnolia.emp.lua.port.Metatable;
import com.zalnolia.emp.render.EMPRender;
import com.zalnolia.emp.render.EMPThreadPool;
import com.zalnolia.emp.render.InstructTask;
import com.zalnolia.emp.render.compose.Compose;
import com.zalnolia.emp.tool.EMPConfig;
import com.zalnolia.emp.tool.Utils;

import java.util.ArrayList;
import java.util.Map;

import org.w3c.dom.Element;

public class PageLoader {
	/**
	 * Consumer of taskQueue that runs dequeued tasks one at a time on this thread.
	 */
	class TaskWorker extends Thread {
		@Override
		public void run() {

			// Looper.prepare throws if the thread already has a Looper, hence the check; a
			// prepared Looper lets task code create Android handlers on this thread.
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}

			try {
				while (true) {
					// After shutdown the worker drops pending tasks and nulls the queue reference,
					// which also keeps the finally block from starting a replacement.
					if (taskQueue.finished) {
						taskQueue.clearTasks();
						taskQueue = null;
						break;
					}

					InstructTask task = taskQueue.dequeue();

					// On an empty queue the worker blocks on the queue's monitor until notified;
					// the local task is still null afterwards, so the loop goes back, re-checks
					// finished and dequeues again.
					if (task == null) {
						synchronized (taskQueue) {
							try {
								taskQueue.wait();

							} catch (InterruptedException e) {
								Utils.printException(e);
							}
						}

						if (task == null) {
							continue;
						}
					}

					// An exception from a task ends this loop, and the finally block then starts a
					// fresh worker so later tasks still run; the failed task is not retried.
					task.run();
				}
			} catch (Exception e) {
				Utils.printException(e);
			} finally {
				// restart the worker unless the queue was shut down
				if (taskQueue != null && !taskQueue.finished) {
					new TaskWorker().start();
				}
			}
		}
	}

	private EMPRender render = null;
	private EMPLua lua = null;
	private Resources resources = null;
	private EMPThreadPool threadPool = null;
	private InstructQueue taskQueue = null;
	/**
	 * A page string starting with this marker is loaded without the editor message, and every
	 * occurrence is stripped before use.
	 */
	private final String doNotSendPrefix = "donotsend&";
	/**
	 * Style maps from the last loadPage call; each page chain built afterwards passes them to its
	 * Compose until loadPage replaces them.
	 */
	private Map pageParams = null;
	private Map pageData = null;

	/**
	 * The worker starts here and waits on the empty queue, while post sends work to a separate
	 * thread pool with no ordering relative to the queue.
	 */
	public PageLoader() {
		taskQueue = new InstructQueue();
		new TaskWorker().start();
		threadPool = new EMPThreadPool();
	}

	public void init(EMPRender render) {
		this.render = render;
		lua = render.getEMPLua();
		resources = render.getResources();
	}

	/**
	 * Runs the task's input through lua.loadBuffer; page and layout chains append it with null
	 * input as their last link.
	 */
	public InstructTask createBufferTask(Object input) {
		return new InstructTask(input) {
			@Override
			public String execute(Object input) {
				return lua.loadBuffer(input);
			}
		};
	}

	public void submitString(String scripts) {
		taskQueue.enqueue(createBufferTask(scripts));
	}

	public void submitCallback(Element element, String event) {
		taskQueue.enqueue(createCallbackTask(element, event));
	}

	public void submitLoadString(String page, Element element, String value) {
		taskQueue.enqueue(createLoadStringTask(page, element, value));
	}

	public void submitTableCallback(String scripts, int callback, int object) {
		taskQueue.enqueue(createTableCallbackTask(scripts, callback, object));
	}

	public void post(Runnable task) {
		threadPool.addTask(task);
	}

	/**
	 * Fires the event's callbacks for the element: first the id SharedInstance holds for the
	 * event, then each id in a list stored in the element's user data under the same key. Ids of 0
	 * or null are skipped, and each callback gets the element's metatable and its name and value
	 * attributes.
	 */
	public InstructTask createCallbackTask(final Element element, final String event) {
		return new InstructTask(null) {
			public String runCallback(String param) {
				LuaMetatable source = LuaMetatable.getInstance(render, element);
				String name = element.getAttribute("name");
				String value = element.getAttribute("value");
				int callback = SharedInstance.getInstance().getEventValue(event);
				if (callback != 0) {
					lua.callback(callback, source, name, value);
				}
				Object o = element.getUserData(event);

				if (o != null && o instanceof ArrayList) {
					ArrayList eventValList = (ArrayList) element.getUserData(event);
					for (int k = 0; k < eventValList.size(); k++) {
						if (eventValList.get(k) != null && (Integer) eventValList.get(k) != 0) {
							lua.callback((Integer) eventValList.get(k), source, name, value);
						}
					}

				}
				return null;
			}

			@Override
			public Object execute(Object input) {
				return runCallback((String) input);
			}
		};
	}

	public InstructTask createLoadStringTask(String page, Element element, String value) {
		return new InstructTask(page) {

			public String runCallback(String param) {
				return lua.loadString(param);
			}

			@Override
			public Object execute(Object input) {
				return runCallback((String) input);
			}
		};
	}

	/**
	 * Loads the script, then onFinished calls the table callback once with the object and a new
	 * CLEntity and disposes it; a callback id of 0 skips this.
	 */
	public InstructTask createTableCallbackTask(String scripts, final int callback, final int object) {
		return new InstructTask(scripts) {
			public String runCallback(String param) {

				return lua.loadString(param);
			}

			@Override
			public void onFinished() {
				if (callback != 0) {
					lua.callbackTableAndDispose(callback, object, new CLEntity());
				}
			}

			@Override
			public Object execute(Object input) {
				return runCallback((String) input);
			}
		};
	}

	/**
	 * Returns the head of the chain SLT parse, XML parse, Compose, Lua buffer task; when perf
	 * testing or tracking is on, a PageRecordTask is put in front. Compose also gets the SLT task
	 * itself through setPageInfo.
	 */
	private InstructTask createPageTask(final String currentPage, int mode, Compose.OnPageListener listener,
			int sltMode) {
		ParserTask parserTask = null;
		SLTParserTask sltParserTask = null;
		Compose compose = null;
		// pages prefixed with doNotSendPrefix are not reported to the editor
		boolean canSendEditor = true;
		if (currentPage == null || !currentPage.startsWith(doNotSendPrefix)) {
			canSendEditor = true;
		} else {
			canSendEditor = false;
		}

		// Example: "donotsend&home.xml" gives pageUrl "home.xml" with canSendEditor false; a null
		// page keeps canSendEditor true, and pages that Utils.isEmpty accepts pass through
		// unchanged.
		final String pageUrl= Utils.isEmpty(currentPage) ? currentPage : currentPage.replace(doNotSendPrefix, "");
		
		sltParserTask = new SLTParserTask(render, pageUrl, sltMode);
		parserTask = new ParserTask(render, pageUrl);

		sltParserTask.setNext(parserTask);

		compose = new Compose(render);
		compose.setDrawMode(mode);
		compose.setPageListener(listener);
		compose.setPageInfo(sltParserTask);

		parserTask.setNext(compose);
		compose.setSendEditorMessage(canSendEditor);
		compose.setEditorKey(pageUrl);
		compose.setNewStyleMap(this.pageParams);
		compose.setStyleMap(this.pageData);
		
		compose.setNext(createBufferTask(null));

		if (EMPConfig.newInstance().isPerfTestOn() || EMPConfig.newInstance().isTrack()) {
			PageRecordTask task = new PageRecordTask(render, pageUrl);
			task.setNext(sltParserTask);
			return task;
		} else {
			return sltParserTask;
		}

	}

	public void submitPage(final String currentPage, int mode, Compose.OnPageListener listener, int sltMode) {
		InstructTask task = createPageTask(currentPage, mode, listener, sltMode);

		taskQueue.enqueue(task);
	}

	/**
	 * The caller's task runs first and the new page chain, with SLT mode 0, follows it as one
	 * queue entry.
	 */
	public void chainPage(String currentPage, int mode, Compose.OnPageListener listener, InstructTask task) {
		task.setNext(createPageTask(currentPage, mode, listener, 0));
		taskQueue.enqueue(task);
	}

	/**
	 * The style maps are stored as shared state before queuing, so they also apply to later
	 * submitPage, chainPage and loadLocalPage calls.
	 */
	public void loadPage(String currentPage, int mode, Compose.OnPageListener listener,
			Map afterAppendStyleMap, Map beforeAppendStyleMap) {
		this.pageParams = afterAppendStyleMap;
		this.pageData = beforeAppendStyleMap;
		submitPage(currentPage, mode, listener, 0);
	}

	/**
	 * Runs on the calling thread, as do loadMetatablePage, renderElement, executeScript,
	 * loadLayoutPage and layoutElement, so none of these wait behind queued tasks.
	 */
	public void refresh(boolean useOriginalSLP) {
		RecordingCompose compose = new RecordingCompose(render);
		compose.setUseOriginalSLP(useOriginalSLP);

		compose.run();
	}

	/**
	 * The folder's resource load task feeds the page chain; the page URL is null here, so the
	 * editor message stays on.
	 */
	public void loadLocalPage(String folder, boolean firstLoad, int mode, Compose.OnPageListener listener,
			int sltMode) {
		InstructTask composeTask = createPageTask(null, mode, listener, sltMode);

		InstructTask loadPageTask = resources.createLoadTask(folder, firstLoad);

		loadPageTask.setNext(composeTask);

		taskQueue.enqueue(loadPageTask);
	}

	/**
	 * complete becomes keepChildren of the replace step, which runs after SLT and XML parsing of
	 * slp and before a closing Lua buffer task.
	 */
	public void loadMetatablePage(String slp, Metatable target, boolean complete) {
		ContentReplaceTask task = new ContentReplaceTask(render);
		task.setTarget(target);
		task.setKeepChildren(complete);
		task.setNext(createBufferTask(null));

		ParserTask parserTask = new ParserTask(render, slp);
		parserTask.setNext(task);

		SLTParserTask sltTask = new SLTParserTask(render, slp, 0);
		sltTask.setNext(parserTask);

		sltTask.run();
	}

	public void renderElement(Element element, boolean offset) {
		LayoutTask layoutTask = new LayoutTask(render);
		layoutTask.setTargetElement(element);
		layoutTask.setUseDefaultSpace(offset);

		layoutTask.run();
	}

	public void executeScript(String script) {
		WebViewCompose compose = new WebViewCompose(render);
		compose.setUrl(script);
		compose.run();
	}

	public void loadLayoutPage(String currentPage, int height, int width, boolean b, int sltMode) {
		SLTParserTask sltParserTask = new SLTParserTask(render, currentPage, sltMode);

		ParserTask parserTask = new ParserTask(render, currentPage);
		sltParserTask.setNext(parserTask);

		AnalysisCompose compose = new AnalysisCompose(render);
		compose.setWindowParams(height, width, b);
		compose.setNext(createBufferTask(null));
		parserTask.setNext(compose);

		// "local:" pages are loaded first and fed into the SLT task; other content goes to it
		// directly.
		if (!Utils.isEmpty(currentPage) && currentPage.startsWith("local:")) {
			InstructTask virtualTask = resources.createLoadTask(currentPage, false);
			virtualTask.setNext(sltParserTask);
			virtualTask.run();
		} else {
			sltParserTask.run();
		}
	}

	public void layoutElement(Element element, int mode, int direction, boolean async) {
		AnalysisCompose compose = new AnalysisCompose(render);
		compose.setElementParams(element, mode, direction, async);
		compose.run();
	}

	public void submit(InstructTask task) {
		taskQueue.enqueue(task);
	}

	/**
	 * The worker checks the finished flag at the top of each loop pass, so a task that is already
	 * running completes first.
	 */
	public void shutdown() {
		taskQueue.finish();
		threadPool.shutdown();
	}
}
