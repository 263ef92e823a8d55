/*
 * Manages listeners for 6-DOF probe adapter buttons. When the first listener is added, it
 * registers a ProbeButtonStatusListener for alarms and sends the tracker one configure_alarm
 * command per probe button alarm number, each enabling the matching tag from AlarmTags. Matching
 * alarms then come back through invokeListener, which passes them to every registered listener.
 * Removing listeners leaves the alarm setup and m_connected unchanged.
 */
package smx.tracker;

import java.util.EventListener;
import java.util.Hashtable;

import smx.tracker.event.EventListenerList;
import smx.tracker.event.ProbeButtonEvent;
import smx.tracker.event.ProbeButtonListener;

/**
 * This class manages the button alarms of 6-DOF probes.
 *
 *
 */
class SixDOFManager implements ProbeButtonInterface {
	private TrackerInterface m_trackerIntf;
	private CommandThread m_trackerMgr;
	private ProbeButtonStatusListener m_buttonAlarmListener;
	private EventListenerList m_buttonListeners;

	/**
	 * Set only after every configure_alarm command succeeds, so a TrackerException partway through
	 * the loop leaves it false and the next add runs connect again.
	 */
	private boolean m_connected = false;
	/**
	 * Maps a button offset (alarm number minus PROBE_BUTTON_ALARM_INDEX_START) to its tracker tag;
	 * only offsets 0 to 3 are filled.
	 */
	public static Hashtable<Integer,String> AlarmTags = new Hashtable<Integer,String>();

	static {
		AlarmTags.put(0, "sixdof.probe_adapter.user_button.1.value");
		AlarmTags.put(1, "sixdof.probe_adapter.user_button.2.value");
		AlarmTags.put(2, "sixdof.probe_adapter.user_button.3.value");
		AlarmTags.put(3, "sixdof.probe_adapter.user_button.4.value");
	}

	public SixDOFManager(CommandThread tracker, TrackerInterface intf) {
		m_trackerIntf = intf;
		m_trackerMgr = tracker;
		m_buttonListeners = new EventListenerList();
		m_buttonAlarmListener = new ProbeButtonStatusListener(this);
	}

	private void connect() throws TrackerException {
		m_trackerMgr.addAlarmListener(m_buttonAlarmListener);
		int triggertype = 0;
		for(int i = AlarmIndex.PROBE_BUTTON_ALARM_INDEX_START; i <= AlarmIndex.PROBE_BUTTON_ALARM_INDEX_END; ++i) {
			// For the alarm number one past the range start, the command reads configure_alarm,
			// that number, enable, sixdof.probe_adapter.user_button.2.value, high, 0; an offset
			// with no tag puts the text null in its place.
			String code = "configure_alarm " + String.valueOf(i) + " enable " + AlarmTags.get(new Integer(i - AlarmIndex.PROBE_BUTTON_ALARM_INDEX_START)) + " high "
					+ triggertype;
			m_trackerIntf.trackerCommand(code, 18000);
		}
		m_connected = true;
	}

	boolean isSixDOFCapable() throws TrackerException {
		return m_trackerIntf.sixDofCapable();
	}

	void addSixDOFButtonListener(ProbeButtonListener m_listener) throws TrackerException {
		// Connection is lazy: the first add configures the tracker, and if that fails, the
		// exception is thrown before the listener is registered.
		if(!m_connected) connect();
		addListener(m_listener);
	}

	@Override
	public void addListener(ProbeButtonListener m_listener) {
		m_buttonListeners.add(ProbeButtonListener.class, m_listener);
	}

	void removeSixDOFButtonListener(ProbeButtonListener m_listener) throws TrackerException {
		removeListener(m_listener);
	}

	@Override
	public void removeListener(ProbeButtonListener m_listener) {
		m_buttonListeners.remove(ProbeButtonListener.class, m_listener);
	}

	@Override
	public void invokeListener(ProbeButtonEvent pbe) {
		// Each registered ProbeButtonListener is called in turn on the thread that delivered the
		// alarm.
		EventListener[] list = m_buttonListeners.getListeners(ProbeButtonListener.class);
		for (int i = 0; i < list.length; i++)
			((ProbeButtonListener) list[i]).buttonStatusChanged(pbe);
	}
}
