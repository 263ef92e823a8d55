package smx.tracker;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.ImageProducer;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Window that hosts application panels. It shows itself when an application panel is added and
 * disposes of itself when one is removed.
 */
class TrackerAppFrame extends JFrame {
private AddRemoveListener addRemoveListener;
private Tracker trk;
private String appName;
private boolean frameAlwaysOnTop;
JPanel appPanel = new JPanel();
GridLayout grid1 = new GridLayout();
public native void windowAlwaysOnTop(String title, boolean isAlwaysOnTop);
private void addCustomIcon() {
  try {
    URL url = getClass().getResource("/smx/tracker/appsicon.gif");
    // Uses a different icon resource when the tracker type is "TrackerCypher". If the resource is
    // missing, url is null; the resulting exception is printed and the frame keeps the default
    // icon.
    if (trk.getTrackerType().equals("TrackerCypher")) {
      url = getClass().getResource("/smx/tracker/appsiconcypher.gif");
    }
    this.setIconImage(this.createImage((ImageProducer)url.getContent()));
  } catch (Exception e) {
    PrintException.print(e);
  }
}
/**
 * AddRemoveListener reacts to applications added to or removed from the panel.
 */
private class AddRemoveListener implements ContainerListener {
  public void componentAdded(ContainerEvent e) {
    appAdded();
  }
  public void componentRemoved(ContainerEvent e) {
    appRemoved();
  }
}
/**
 * setCenterLocation() moves the window to the center of the screen.
 */
private void setCenterLocation() {
  Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
  Dimension s = this.getSize();
  if (s.height > d.height) s.height = d.height;
  if (s.width > d.width) s.width = d.width;
  int x = (d.width - s.width) / 2;
  int y = (d.height - s.height) / 2;
  if (0 > x) x = 0;
  if (0 > y) y = 0;
  this.setLocation(x, y);
}
/**
 * TrackerAppFrame() creates a new frame.
 */
TrackerAppFrame(
    String title,
    Tracker trk,
    boolean frameAlwaysOnTop) {
  super(title);
  this.appName = title;
  this.frameAlwaysOnTop = frameAlwaysOnTop;
  this.trk = trk;
  try {
    jbInit();
  } catch (Exception e) {
    PrintException.print(e);
  }
  // The listener is registered after jbInit so that adding the layout and content pane does not
  // fire appAdded.
  addRemoveListener = new AddRemoveListener();
  appPanel.addContainerListener(addRemoveListener);
  addCustomIcon();
  pack();
}
/**
 * getAppPanel() returns a JPanel.  This panel is the container where the
 * applications place their UI.
 */
JPanel getAppPanel() {
  return appPanel;
}
/**
 * Packing and centering happen on every add, so the frame is resized to fit all of the panels it
 * now holds.
 */
private void appAdded() {
  // show the frame only when no added application is hidden.
  pack();
  setCenterLocation();
  Component[] cmps = appPanel.getComponents();
  for (int i = 0; i < cmps.length; i++) {
    if (cmps[i] instanceof TrackerApp) {
      if (!cmps[i].isVisible()) {
        this.setVisible(false);
        return;
      }
    }
  }
  this.setVisible(true);
}
void appRemoved() {
  // The listener is detached before dispose so that later container events no longer reach a frame
  // that has already been disposed.
  appPanel.removeContainerListener(addRemoveListener);
  this.setVisible(false);
  this.dispose();
}
private void jbInit() throws Exception {
  // Closing does not hide the window directly. The close request only asks the tracker to stop the
  // application.
  this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
  this.setResizable(true);
  this.addWindowListener(new java.awt.event.WindowAdapter() {
    public void windowClosing(WindowEvent e) {
      this_windowClosing(e);
    }
    public void windowOpened(WindowEvent e) {
      this_windowOpened(e);
    }
  });
  appPanel.setLayout(grid1);
  this.getContentPane().add(appPanel);
}
/**
 * When stopApplication throws, the frame stays open and visible.
 */
void this_windowClosing(WindowEvent e) {
  // Do not close the frame if the application termination fails.
  try {
    trk.stopApplication(appName);
  } catch (TrackerException te) {
    // ignored; the frame stays open.
  }
}
/**
 * windowAlwaysOnTop is native, so this call needs a loaded library. If the library is missing, the
 * UnsatisfiedLinkError is caught and the frame opens as a normal window.
 */
void this_windowOpened(WindowEvent e) {
  // set the alwaysontop for this frame.
  try {
    if (frameAlwaysOnTop) windowAlwaysOnTop(appName, true);
  } catch (UnsatisfiedLinkError ule) {
    // The native library is not available; the frame is not kept on top.
  }
}
} // TrackerAppFrame
