/*
 * Holds one sprite frame: a rectangle cut from an image, with a draw offset and a hit box, loaded
 * from a ten-value record by setData. drawFrame mirrors the offset for flips, clips the source to
 * the image, then draws it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrame {
	public short x;
	public short y;
	private short srcX;
	private short srcY;
	public short width;
	public short height;
	public short hitX;
	public short hitY;
	public short hitWidth;
	public short hitHeight;
	private Image image;

	public SpriteFrame(Image image) {
		this.image = image;
	}

	public final void setData(short data[]) {
		x = data[0];
		y = data[1];
		srcX = data[2];
		srcY = data[3];
		width = data[4];
		height = data[5];
		hitX = data[6];
		hitY = data[7];
		hitWidth = data[8];
		hitHeight = data[9];
	}

	public final void drawFrame(Graphics g, int x, int y, int transform) {
		// Only the two low bits are kept: 0x2 flips horizontally and 0x1 flips vertically.
		transform = transform & 0x3;
		
		// 计算最终的绘制坐标
		int drawX = x + ((transform & 0x2) == 0 ? this.x : -(this.x + width));
		int drawY = y + ((transform & 0x1) == 0 ? this.y : -(this.y + height));
		
		// 计算源区域参数
		int srcX = this.srcX;
		int srcY = this.srcY;
		int srcWidth = this.width;
		int srcHeight = this.height;
		
		// 裁剪负坐标
		if (srcX < 0) {
			int offset = -srcX;
			srcWidth -= offset;
			// When flipped, the cut-off left columns end up on the right side, so drawX stays put.
			if ((transform & 0x2) == 0) {
				drawX += offset;
			}
			srcX = 0;
		}
		if (srcY < 0) {
			int offset = -srcY;
			srcHeight -= offset;
			if ((transform & 0x1) == 0) {
				drawY += offset;
			}
			srcY = 0;
		}
		
		// 裁剪超出图像范围的区域
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		int overflowRight = srcX + srcWidth - imageWidth;
		if(overflowRight > 0){
			srcWidth-=overflowRight;
			// Columns cut from the source's right edge land on the left when flipped, so drawX
			// moves right.
			if ((transform & 0x2) != 0) {
				drawX += overflowRight;
			}
		}
		
		int overflowBottom = srcY + srcHeight - imageHeight;
		if(overflowBottom >0){
			srcHeight-=overflowBottom;
			if ((transform & 0x1) != 0) {
				drawY += overflowBottom;
			}
		}
		// Nothing is drawn when clipping leaves no area.
		if (srcWidth <= 0 || srcHeight <= 0) {
			return;
		}

		g.drawRegion(image, srcX, srcY, srcWidth, srcHeight, transform, drawX, drawY,
				Graphics.TOP | Graphics.LEFT);
	}
}
