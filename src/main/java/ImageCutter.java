/*
 * Lets the user drop an image file onto the window, zoom it with the mouse wheel and save a
 * rectangle cut out of it. The drop listener stores the first readable image in src_img and resets
 * the zoom. Each frame, draw reads the cut size from the two text fields, centres the cut
 * rectangle on the mouse within the scaled image and darkens everything outside it. A click sets
 * isCapturing; the next frame copies the matching source region into output_img and opens a save
 * dialog whose callback, fileSelected, writes it.
 */
import java.awt.TextField;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JOptionPane;

import processing.core.PApplet;
import processing.core.PImage;
import processing.event.MouseEvent;

public class ImageCutter extends PApplet {
	PApplet app = null;

	DropTarget dropTarget;
	TextField field_width = new TextField("100");
	TextField field_height = new TextField("100");
	boolean isCapturing = false;
	PImage src_img, output_img, bg_img = null;
	float scale_factor = 0;
	int corner_x, corner_y = 0;
	int scaled_width, scaled_height = 0;
	int cut_width, cut_height = 0;

	public void setup() {
		size(600, 400);
		app = this;

		bg_img = loadImage("drop_image_file_here.png");
		scale_factor = 1.0f;

		// Setup TextFields
		setLayout(null);
		field_width.setBounds(15, height - 30, 50, 20);
		field_height.setBounds(80, height - 30, 50, 20);
		add(field_width);
		add(field_height);

		// Setup DropTarget
		dropTarget = new DropTarget(this, new DropEventListener());

		// Setup resize event listener
		frame.setResizable(true);
		// Asks for a redraw as soon as the window changes size rather than waiting for the next
		// frame.
		frame.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				if (e.getSource() == frame) {
					redraw();
				}
			}
		});

	}

	public void draw() {
		background(255);

		// Repositioned every frame so the fields stay at the bottom edge after the window is
		// resized.
		field_width.setBounds(15, height - 30, 50, 20);
		field_height.setBounds(80, height - 30, 50, 20);

		if (src_img == null) {
			image(bg_img, 0, 0);
			return;
		}

		drawChessboard();

		// The cut size is read again on every frame, so edits in the fields take effect at once.
		cut_width = abs(PApplet.parseInt(field_width.getText().trim()));
		cut_height = abs(PApplet.parseInt(field_height.getText().trim()));

		// Enlarge the image when it is narrower than the cut area
		if (src_img.width * scale_factor / cut_width < 1.0f) {
			scale_factor = cut_width * 1.0f / src_img.width;
		}

		scaled_width = round(src_img.width * scale_factor);
		scaled_height = round(src_img.height * scale_factor);

		if (src_img != null) {
			// Example: mouseX 300 with a cut width of 100 gives 250, which is then kept between 0
			// and scaled_width - 100.
			corner_x = constrain(mouseX - (int) (cut_width / 2.0f), 0, scaled_width - cut_width);
			corner_y = constrain(mouseY - (int) (cut_height / 2.0f), 0, scaled_height - cut_height);
		}

		image(src_img, 0, 0, scaled_width, scaled_height);

		// Darken everything outside the cut area and grey out the area beyond the image
		loadPixels();
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// The pixels array is stored row by row, so the index is y * width + x.
				int i = y * width + x;
				int c = pixels[i];

				// Pixels left or right of the cut are dimmed to 20%, and the else-if dims the ones
				// above or below it, so no pixel is dimmed twice.
				if (corner_x > x || x >= corner_x + cut_width) {
					pixels[i] = color(red(c) * 0.2f, green(c) * 0.2f, blue(c) * 0.2f);
				} else if (corner_y > y || y >= corner_y + cut_height) {
					pixels[i] = color(red(c) * 0.2f, green(c) * 0.2f, blue(c) * 0.2f);
				}

				if (src_img != null) {
					// Applied after dimming, so anything beyond the scaled image is plain grey
					// even when it falls inside the cut.
					if (x >= scaled_width || y >= scaled_height) {
						pixels[i] = color(200);
					}
				}
			}
		}
		updatePixels();

		if (isCapturing) {
			// Dividing by scale_factor maps screen coordinates back to the source. At scale 2.0, a
			// corner at 100 reads from source x 50 and 50 source pixels are stretched to 100.
			output_img = createImage(cut_width, cut_height, ARGB);
			if (src_img != null)
				output_img.copy(src_img, (int) (corner_x / scale_factor), (int) (corner_y / scale_factor),
						(int) (cut_width / scale_factor), (int) (cut_height / scale_factor), 0, 0, cut_width,
						cut_height);

			selectInput("Save image as...", "fileSelected");
			// Cleared here so that one click produces only one save dialog.
			isCapturing = false;
		}
	}

	public void mouseClicked() {
		isCapturing = true;
	}

	public void mouseWheel(MouseEvent event) {
		float count = event.getCount();
		// Only the sign of the wheel count is used, so each event changes the zoom by 0.01.
		// Scrolling up enlarges the image.
		if (count < 0)
			scale_factor += 0.01f;
		else if (count > 0)
			scale_factor -= 0.01f;
	}

	public void drawChessboard() {
		// The extra row and column of 10-pixel squares cover partial tiles at the edges. A width
		// of 605 gives 61 columns.
		for (int y = 0; y < height / 10 + 1; y++) {
			for (int x = 0; x < width / 10 + 1; x++) {
				noStroke();
				if ((x + y) % 2 == 0) {
					fill(200);
				} else {
					fill(255);
				}
				rect(x * 10, y * 10, 10, 10);
			}
		}
	}

	/**
	 * Called by selectInput with null when the dialog is cancelled.
	 */
	public void fileSelected(File file) {
		if (file != null) {
			String filename = file.getAbsolutePath();
			if (file.exists()) {
				int result = JOptionPane.showConfirmDialog(this,
						String.format("<html>%s already exists.<br>Do you want to replace it?", filename),
						"Save As", JOptionPane.YES_NO_OPTION);

				// Only an explicit Yes replaces the file: No or closing the dialog cancels.
				if (result != JOptionPane.YES_OPTION)
					return;
			}

			output_img.save(filename);
		}
	}

	class DropEventListener implements DropTargetListener {
		@Override
		public void dragEnter(DropTargetDragEvent e) {
		}

		@Override
		public void dragOver(DropTargetDragEvent e) {
		}

		@Override
		public void dropActionChanged(DropTargetDragEvent e) {
		}

		@Override
		public void dragExit(DropTargetEvent e) {
		}

		@Override
		public void drop(DropTargetDropEvent event) {
			// The drop must be accepted before getTransferData is called. The files are only read, so it is a copy.
			event.acceptDrop(DnDConstants.ACTION_COPY);
			Transferable t = event.getTransferable();
			List list = null;
			if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				try {
					list = (List) t.getTransferData(DataFlavor.javaFileListFlavor);
				} catch (UnsupportedFlavorException | IOException e) {
				}
			}
			// Reports success only when the file list could be read.
			event.dropComplete(list != null);
			if (list == null)
				return;

			// Dropped files are tried in order, and the loop stops at the first one that loads as
			// an image.
			for (int i = 0; i < list.size(); i++) {
				String path = ((File) list.get(i)).getAbsolutePath();
				// A file that is no image loads as null, or with bad data as width -1, and leaves the shown picture.
				PImage img = loadImage(path);
				if (img != null && img.width > 0) {
					src_img = img;
					app.requestFocus();
					scale_factor = 1.0f;
					break;
				}
			}
		}
	}

	public static void main(String[] passedArgs) {
		String[] appletArgs = new String[] { "ImageCutter" };
		if (passedArgs != null) {
			PApplet.main(concat(appletArgs, passedArgs));
		} else {
			PApplet.main(appletArgs);
		}
	}
}
