/*
 * getInstance keeps one controller per Context and holds it weakly on both key and value. A
 * controller can therefore be collected once nothing else references it, and a later getInstance
 * call builds a new one. sendEvent copies the handlers while holding the lock and calls them after
 * releasing it. A handler gets handleEvent only when its supported bits overlap the event type,
 * except EVENTS_CHANGED, which goes to eventsChanged. A GO_TO also moves the stored time that
 * getTime reports.
 */
package com.seldelor.calendarview;

import android.content.Context;
import android.text.format.Time;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 日历界面内的事件分发：每个界面（Context）一个控制器。界面和其中的 DayFragment 以一个整数键
 * 登记为 EventHandler；sendEvent 把 EventInfo 交给支持该类型（getSupportedEventTypes 的位）的处理者，
 * 先交“首位”处理者（registerFirstEventHandler），再交其余的，发送者本身除外。
 */
public class CalendarController {

	/** 事件类型，按位组合成 getSupportedEventTypes 的值 */
	public interface EventType {
		/**
		 * Each type is one bit, 1L through 1L << 10, so a handler's supported set is an OR of
		 * these.
		 */
		long CREATE_EVENT = 1L;
		/** 查看一条日程：EventInfo.id 为日程的 event_id */
		long VIEW_EVENT = 1L << 1;
		long EDIT_EVENT = 1L << 2;
		long DELETE_EVENT = 1L << 3;
		long VIEW_EVENT_DETAILS = 1L << 4;
		/** 转到一天：EventInfo.startTime 为那一天 */
		long GO_TO = 1L << 5;
		long LAUNCH_SETTINGS = 1L << 6;
		long EVENTS_CHANGED = 1L << 7;
		long SEARCH = 1L << 8;
		long USER_HOME = 1L << 9;
		long UPDATE_TITLE = 1L << 10;
	}

	/** EventInfo.viewType 的取值 */
	public interface ViewType {
		int DETAIL = -1;
		int CURRENT = 0;
		int AGENDA = 1;
		int DAY = 2;
		int WEEK = 3;
		int MONTH = 4;
		int EDIT = 5;
	}

	public interface EventHandler {
		long getSupportedEventTypes();

		void handleEvent(EventInfo event);

		/** 日程数据变了（EVENTS_CHANGED） */
		void eventsChanged();
	}

	public static class EventInfo {
		public long eventType;
		public int viewType;
		/** 日程的 event_id，没有时为 -1 */
		public long id = -1;
		public Time startTime;
		public Time endTime;
		public Time selectedTime;
		public int x;
		public int y;
		public long extraLong;

		@Override
		public String toString() {
			return "EventInfo[type=" + eventType + ", id=" + id + ", start="
					+ (startTime == null ? "" : startTime.toMillis(true)) + "]";
		}
	}

	/**
	 * Weak keys let a finished Context drop out of the map, and weak values keep the map from
	 * holding the controller alive.
	 */
	private static final WeakHashMap<Context, WeakReference<CalendarController>> INSTANCES =
			new WeakHashMap<Context, WeakReference<CalendarController>>();

	/**
	 * The map keeps insertion order, so the other handlers are called in the order their keys were
	 * first put; putting an existing key replaces the handler but keeps its place.
	 */
	private final Map<Integer, EventHandler> handlers = new LinkedHashMap<Integer, EventHandler>();
	private Integer firstKey;
	private EventHandler firstHandler;
	private final Time time = new Time();

	private CalendarController() {
		time.setToNow();
	}

	/** 取这个 Context（界面）的控制器，没有时新建 */
	public static CalendarController getInstance(Context context) {
		synchronized (INSTANCES) {
			WeakReference<CalendarController> ref = INSTANCES.get(context);
			CalendarController controller = ref == null ? null : ref.get();
			if (controller == null) {
				controller = new CalendarController();
				INSTANCES.put(context, new WeakReference<CalendarController>(controller));
			}
			return controller;
		}
	}

	/** 界面关闭时去掉它的控制器 */
	public static void removeInstance(Context context) {
		synchronized (INSTANCES) {
			INSTANCES.remove(context);
		}
	}

	public void registerEventHandler(int key, EventHandler handler) {
		synchronized (handlers) {
			handlers.put(key, handler);
		}
	}

	/** 登记并设为首位处理者：事件先交给它 */
	public void registerFirstEventHandler(int key, EventHandler handler) {
		synchronized (handlers) {
			// The first handler also stays in the map; sendEvent skips it there by identity, so it
			// is called only once.
			handlers.put(key, handler);
			firstKey = key;
			firstHandler = handler;
		}
	}

	public void deregisterEventHandler(Integer key) {
		synchronized (handlers) {
			handlers.remove(key);
			// The first handler is cleared only when its own key is removed.
			if (key != null && key.equals(firstKey)) {
				firstKey = null;
				firstHandler = null;
			}
		}
	}

	public void deregisterAllEventHandlers() {
		synchronized (handlers) {
			handlers.clear();
			firstKey = null;
			firstHandler = null;
		}
	}

	/** 最近一次 GO_TO 的时刻（毫秒），初始为创建时的现在 */
	public long getTime() {
		return time.toMillis(true);
	}

	public void setTime(long millis) {
		time.set(millis);
	}

	/** 查看、编辑、删除一条日程等与某条日程有关的事件 */
	public void sendEventRelatedEvent(Object sender, long eventType, long eventId, long startMillis,
			long endMillis, int x, int y, long selectedMillis) {
		EventInfo info = new EventInfo();
		info.eventType = eventType;
		info.viewType = ViewType.CURRENT;
		info.id = eventId;
		info.startTime = toTime(startMillis);
		info.endTime = toTime(endMillis);
		info.selectedTime = selectedMillis > 0 ? toTime(selectedMillis) : null;
		info.x = x;
		info.y = y;
		sendEvent(sender, info);
	}

	/** 例如 GO_TO：sendEvent(this, EventType.GO_TO, day, null, -1, ViewType.CURRENT) */
	public void sendEvent(Object sender, long eventType, Time start, Time end, long eventId, int viewType) {
		EventInfo info = new EventInfo();
		info.eventType = eventType;
		info.startTime = start;
		info.endTime = end;
		info.id = eventId;
		info.viewType = viewType;
		sendEvent(sender, info);
	}

	public void sendEvent(Object sender, EventInfo event) {
		// The type is matched by equality, so only a plain GO_TO with a start time moves the
		// stored time. It moves before any handler runs, so handlers reading getTime already see
		// the new day.
		if (event.eventType == EventType.GO_TO && event.startTime != null) {
			time.set(event.startTime);
		}
		EventHandler first;
		List<EventHandler> others = new ArrayList<EventHandler>();
		// Because handlers are called outside the lock, a handler may register or deregister
		// during dispatch. A handler equal to one already copied is skipped, so one registered
		// under two keys is called once.
		synchronized (handlers) {
			first = firstHandler;
			for (EventHandler h : handlers.values()) {
				if (h != first && !others.contains(h)) {
					others.add(h);
				}
			}
		}
		if (first != null) {
			dispatch(sender, first, event);
		}
		for (EventHandler h : others) {
			dispatch(sender, h, event);
		}
	}

	/** EVENTS_CHANGED 交给每个处理者（发送者除外）的 eventsChanged()，不看它支持的类型 */
	private static void dispatch(Object sender, EventHandler handler, EventInfo event) {
		if (handler == null || handler == sender) {
			return;
		}
		if (event.eventType == EventType.EVENTS_CHANGED) {
			handler.eventsChanged();
		} else if ((handler.getSupportedEventTypes() & event.eventType) != 0) {
			handler.handleEvent(event);
		}
	}

	private static Time toTime(long millis) {
		Time t = new Time();
		t.set(millis);
		return t;
	}
}
