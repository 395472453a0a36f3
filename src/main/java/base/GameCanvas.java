/*
 * Runs a fixed-rate loop on its own thread: start launches run, which each pass calls onUpdate,
 * onPostUpdate, then repaint (reaching onPaint) and sleeps out the frame delay. stop clears the
 * volatile flag; the loop ends its current pass and exits the MIDlet.
 */
package base;

import game.AppHolder;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {

	public volatile boolean running = false;
	private int frameDelayMs = 100;

	public final void setFps(int fps) {
		// 10 fps gives 100 ms; 0 fps throws ArithmeticException.
		this.frameDelayMs = 1000 / fps;
	}

	public final void start() {
		this.running = true;
		Thread thread = new Thread(this);
		thread.start();
	}

	public final void stop() {
		this.running = false;
	}

	public final void run() {
		while (this.running) {
			long startTime = System.currentTimeMillis();
			this.onUpdate();
			this.onPostUpdate();
			this.repaint();
			int elapsed = (int) (System.currentTimeMillis() - startTime);
			if (elapsed < this.frameDelayMs) {
				try {
					Thread.sleep(this.frameDelayMs - elapsed);
				} catch (InterruptedException e) {
				}
			}
		}
		exitApp();
	}

	private static void exitApp() {
		AppHolder.midlet.notifyDestroyed();
	}

	public void onUpdate() { }

	public void onPostUpdate() { }

	public void onPaint(Graphics graphics) { }

	public final void paint(Graphics graphics) {
		this.onPaint(graphics);
	}
}
