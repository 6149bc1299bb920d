import javax.microedition.lcdui.Image;

/**
 * Decodes a JPEG file into a picture that fits the given size.
 */
public final class ScalableJpegDecoder
{
	/**
	 * The picture of path shrunk to fit w x h, its proportions kept; dims[0] gets the file size.
	 * Null when the file cannot be read or decoded.
	 */
	public static Image decode(String path, int w, int h, int[] dims)
	{
		try
		{
			byte[] data = AlertHelper.readFile(path);
			dims[0] = data.length;
			Image image = Image.createImage(data, 0, data.length);
			// The file bytes are no longer needed once decoded, and can be freed before the pixel
			// arrays are made.
			data = null;
			int width = image.getWidth();
			int height = image.getHeight();
			// fixed point, 10000 is 1.0
			int zoom = Math.min(10000, Math.min(w * 10000 / width, h * 10000 / height));
			if (zoom == 10000)
			{
				return image;
			}
			int targetW = Math.max(1, width * zoom / 10000);
			int targetH = Math.max(1, height * zoom / 10000);
			// Nearest neighbour: one source row is read for each target row.
			int[] row = new int[width];
			int[] rgb = new int[targetW * targetH];
			for (int y = 0; y < targetH; y++)
			{
				image.getRGB(row, 0, width, 0, y * height / targetH, width, 1);
				for (int x = 0; x < targetW; x++)
				{
					rgb[y * targetW + x] = row[x * width / targetW];
				}
			}
			return Image.createRGBImage(rgb, targetW, targetH, false);
		}
		catch (Exception | Error e)
		{
			return null;
		}
	}
}
