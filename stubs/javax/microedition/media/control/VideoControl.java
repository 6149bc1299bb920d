/*
 * Stand-in for the phone's JSR-135 VideoControl, which MicroEmulator 2.0.4's media API lacks:
 * just the members GifViewer calls. No MicroEmulator player gives this control, so GifViewer is
 * used only on phones whose players play "image/gif".
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VideoControl extends Control
{
	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setVisible(boolean visible);
}
