/*
 * Drives the ImageCutter sketch through JUnit, with a fresh sketch started before each test and
 * disposed after it. Tests change its state by dropping generated PNG files, setting mouse fields,
 * sending wheel events or answering its Swing dialogs. They then wait on the sketch's frame
 * counter so the draw loop has applied the change before reading fields or screen pixels. Order
 * matters: act, then call frames, then assert.
 */
import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PApplet;
import processing.event.MouseEvent;

// Runs the real sketch in its window (under Xvfb without a display) and acts through its own members.
public class ImageCutterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * JUnit makes a new test instance per test method, so each test gets its own sketch and
	 * window.
	 */
	ImageCutter sketch = new ImageCutter();

	@Before
	public void start() throws Exception {
		PApplet.runSketch(new String[] { "ImageCutter" }, sketch);
		// Waiting two frames makes sure drawing has begun before any test reads sizes, fields or
		// pixels.
		frames(2);
	}

	@After
	public void stop() {
		// Disposing the frame stops its components from showing, so shown cannot find a later
		// test's dialogs inside an old window.
		sketch.frame.dispose();
		sketch.dispose();
	}

	void frames(int count) throws Exception {
		// Polls every 10 ms for up to about 10 seconds; from frameCount 7 with count 2 it waits
		// until frameCount reaches 9, and the assertion fails the test if the sketch stalls.
		int end = sketch.frameCount + count;
		for (int i = 0; i < 1000 && sketch.frameCount < end; i++)
			Thread.sleep(10);
		assertEquals(true, sketch.frameCount >= end);
	}

	// Opaque pixels carry 4 times their x and y (mod 256) in red and green, with blue 255; the top left 20x20 is
	// transparent.
	File picture(String name, int w, int h) throws Exception {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				image.setRGB(x, y, x < 20 && y < 20 ? 0 : 0xff0000ff | (x * 4 % 256) << 16 | (y * 4 % 256) << 8);
		File file = new File(folder.getRoot(), name);
		ImageIO.write(image, "png", file);
		return file;
	}

	void drop(File... files) throws Exception {
		// Overriding getTransferable hands the sketch's own drop listener the given files as a
		// file list, as a real drag would.
		sketch.dropTarget.drop(new DropTargetDropEvent(sketch.dropTarget.getDropTargetContext(), new Point(),
				DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
			@Override
			public Transferable getTransferable() {
				return new Transferable() {
					public DataFlavor[] getTransferDataFlavors() {
						return new DataFlavor[] { DataFlavor.javaFileListFlavor };
					}

					public boolean isDataFlavorSupported(DataFlavor flavor) {
						return DataFlavor.javaFileListFlavor.equals(flavor);
					}

					public Object getTransferData(DataFlavor flavor) {
						// All files arrive in the given order, non-pictures included, so the
						// sketch must pick the picture itself.
						return Arrays.asList(files);
					}
				};
			}
		});
		frames(2);
	}

	void moveMouse(int x, int y) throws Exception {
		// Setting mouseX and mouseY directly skips event delivery; the draw loop reads them during
		// the next frames.
		sketch.mouseX = x;
		sketch.mouseY = y;
		frames(2);
	}

	// Stops drawing after the current frame, so pixels can be read from a whole frame.
	int pixelAfterStop(int x, int y) throws Exception {
		sketch.noLoop();
		Thread.sleep(300);
		return sketch.get(x, y);
	}

	/**
	 * Depth first: returns the first showing component of the type, searching inside containers,
	 * or null when none matches.
	 */
	static Component find(Component[] components, Class<?> type) {
		for (Component component : components) {
			if (component.isShowing() && type.isInstance(component))
				return component;
			Component found = component instanceof Container ? find(((Container) component).getComponents(), type) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	// Waits for a dialog of the sketch's that holds a component of the type.
	static Component shown(Class<?> type) throws Exception {
		// Gives a modal dialog opened on another thread up to about 10 seconds to appear.
		for (int i = 0; i < 1000 && find(Window.getWindows(), type) == null; i++)
			Thread.sleep(10);
		return find(Window.getWindows(), type);
	}

	@Test
	public void startsWithThePlaceholderAndTwoSizeFields() throws Exception {
		assertEquals(600, sketch.width);
		assertEquals(400, sketch.height);
		assertEquals(true, sketch.frame.isResizable());
		assertEquals(600, sketch.bg_img.width);
		assertEquals("100", sketch.field_width.getText());
		assertEquals("100", sketch.field_height.getText());
		assertEquals(new Point(15, 370), sketch.field_width.getLocation());
	}

	@Test
	public void showsTheFirstDroppedPictureAtItsOwnSize() throws Exception {
		File notes = folder.newFile("notes.txt");
		drop(notes, picture("a.png", 300, 200));
		assertEquals(1.0f, sketch.scale_factor, 0);
		assertEquals(300, sketch.scaled_width);
		assertEquals(200, sketch.scaled_height);
		moveMouse(0, 0);
		assertEquals(0xffc8c8c8, pixelAfterStop(5, 5)); // chessboard through the transparent corner
		assertEquals(0xffffffff, sketch.get(15, 5));
		assertEquals(0xffc8c8c8, sketch.get(450, 300)); // grey beyond the picture
	}

	@Test
	public void setsTheCutSizeAndEnlargesANarrowerPicture() throws Exception {
		// A negative height is expected back as its absolute value.
		sketch.field_width.setText("150");
		sketch.field_height.setText("-80");
		// A 60 wide picture under a 150 wide cut is scaled by 2.5, giving 150 by 100.
		drop(picture("narrow.png", 60, 40));
		assertEquals(150, sketch.cut_width);
		assertEquals(80, sketch.cut_height);
		assertEquals(150, sketch.scaled_width);
		assertEquals(100, sketch.scaled_height);
		sketch.field_width.setText("ten");
		frames(2);
		// Text that is not a number yields a cut width of 0.
		assertEquals(0, sketch.cut_width);
	}

	@Test
	public void boxFollowsTheCursorInsideThePictureAndDarkensTheRest() throws Exception {
		drop(picture("a.png", 300, 200));
		moveMouse(1000, 1000);
		// A far cursor clamps the 100 by 100 box to the picture: 300 - 100 = 200 and 200 - 100 =
		// 100.
		assertEquals(200, sketch.corner_x);
		assertEquals(100, sketch.corner_y);
		moveMouse(250, 100);
		// At (250, 100) x stays clamped at 200 while y centres the box: 100 - 50 = 50.
		assertEquals(200, sketch.corner_x);
		assertEquals(50, sketch.corner_y);
		assertEquals(0xffe890ff, pixelAfterStop(250, 100));
		// The source pixel there is 0xff7878ff, so darkening cuts each channel to a fifth.
		assertEquals(0xff181833, sketch.get(30, 30)); // darkened
	}

	@Test
	public void wheelZoomsByAHundredthANotch() throws Exception {
		drop(picture("a.png", 300, 200));
		// A count of -1 raises the scale by 0.01, so 300 becomes 303; two notches of +1 then leave
		// 0.99, or 297.
		sketch.mouseWheel(new MouseEvent(null, 0, MouseEvent.WHEEL, 0, 0, 0, 0, -1));
		frames(2);
		assertEquals(303, sketch.scaled_width);
		sketch.mouseWheel(new MouseEvent(null, 0, MouseEvent.WHEEL, 0, 0, 0, 0, 1));
		sketch.mouseWheel(new MouseEvent(null, 0, MouseEvent.WHEEL, 0, 0, 0, 0, 1));
		frames(2);
		assertEquals(297, sketch.scaled_width);
	}

	@Test
	public void clickSavesTheBoxContentToTheChosenFile() throws Exception {
		drop(picture("a.png", 300, 200));
		moveMouse(1000, 1000);
		sketch.mouseClicked();
		JFileChooser chooser = (JFileChooser) shown(JFileChooser.class);
		File out = new File(folder.getRoot(), "cut.png");
		EventQueue.invokeLater(() -> {
			chooser.setSelectedFile(out);
			chooser.approveSelection();
		});
		BufferedImage cut = null;
		for (int i = 0; i < 500 && cut == null; i++) {
			Thread.sleep(10);
			try {
				cut = ImageIO.read(out);
			} catch (Exception e) {
			}
		}
		// The box at corner (200, 100) copies source pixels 200 to 299 across and 100 to 199 down.
		assertEquals(100, cut.getWidth());
		assertEquals(100, cut.getHeight());
		// Copying rounds each channel down by up to 1.
		assertEquals(800 % 256, cut.getRGB(0, 0) >> 16 & 0xff, 1); // source x 200
		assertEquals(400 % 256, cut.getRGB(0, 0) >> 8 & 0xff, 1); // source y 100
		assertEquals(1196 % 256, cut.getRGB(99, 99) >> 16 & 0xff, 1); // source x 299
		assertEquals(796 % 256, cut.getRGB(99, 99) >> 8 & 0xff, 1); // source y 199
	}

	@Test
	public void keepsAnExistingFileOnNoAndSavesNothingOnCancel() throws Exception {
		File existing = folder.newFile("kept.png");
		sketch.output_img = sketch.createImage(10, 10, PApplet.ARGB);
		// fileSelected blocks while its question is shown, so the answer must come from another
		// thread.
		new Thread(() -> {
			try {
				JOptionPane question = (JOptionPane) shown(JOptionPane.class);
				Thread.sleep(300); // once shown, the dialog clears its value, which would drop an earlier answer
				EventQueue.invokeLater(() -> question.setValue(JOptionPane.NO_OPTION));
			} catch (Exception e) {
			}
		}).start();
		sketch.fileSelected(existing);
		// An unchanged empty file shows the No answer stopped the overwrite.
		assertEquals(0, existing.length());
		sketch.fileSelected(null);
		// A null selection, as on Cancel, writes nothing, leaving only kept.png in the folder.
		assertEquals(1, folder.getRoot().list().length);
	}

	@Test
	public void resizingMovesTheFieldsWithTheBottomEdge() throws Exception {
		// Resizing runs on the event thread and waits, so the frames that follow see the new size.
		EventQueue.invokeAndWait(() -> sketch.frame.setSize(700, 300));
		frames(5);
		assertEquals(sketch.getHeight(), sketch.height);
		assertEquals(true, sketch.width > 600);
		// Thirty pixels above the bottom edge, matching y 370 in a 400 high window.
		assertEquals(sketch.height - 30, sketch.field_width.getY());
	}
}
