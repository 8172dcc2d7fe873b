/*
 * Decodes a run of 8-byte blocks into a 4-byte ABGR image, where each block covers 4 by 4 pixels.
 * For each block, decode reads two 16-bit colours and a 32-bit index word, expands the colours
 * with unpackRgb565 and derives two more palette entries. It then picks one of the four entries
 * per pixel with getTexelCode and writes it through packArgb. Blocks fill the image left to right
 * in 4-pixel steps, starting at the bottom row, and move up 4 rows once a row is full.
 */
package com.luciad.earth.tileset.opengl.terrain;

import java.awt.image.BufferedImage;
import java.io.IOException;

class DxtDecoder {
  /**
   * The low 5 bits go to index 0, the middle 6 to index 1 and the top 5 to index 2, each shifted
   * into the 0-255 range, and alpha is fixed at 255; for example, 0xFFFF gives 248, 252, 248.
   */
  private static void unpackRgb565(long aRGB565, short[] aUnpackSFCT) {
    aUnpackSFCT[0] = (short) ((aRGB565 & 31) << 3);
    aUnpackSFCT[1] = (short) (((aRGB565 >> 5) & 63) << 2);
    aUnpackSFCT[2] = (short) (((aRGB565 >> 11) & 31) << 3);
    aUnpackSFCT[3] = 255;
  }

  /**
   * Each texel has a 2-bit code, stored row by row from the least significant bits, so texel (1,
   * 2) sits at bit 2 * (8 + 1) = 18.
   */
  private static int getTexelCode(long aBits, int aX, int aY) {
    int offset = 2 * ((4 * aY) + aX);
    return (int) ((aBits >> offset) & 3);
  }

  private static int packArgb(short aB, short aG, short aR, short aA) {
    return (aB | aG << 8 | aR << 16 | aA << 24);
  }

  public static BufferedImage decode(int aWidth, int aHeight, int aSize, EndianDataReader aReader) throws IOException {
    int bytesRead = 0;
    int textel_y;
    int textel_x;
    int delta_x = 0;
    int delta_y = 0;
    short[][] rgb;
    int color0;
    int color1;
    long bits;
    int i;
    int code;
    BufferedImage image;

    image = new BufferedImage(aWidth, aHeight, BufferedImage.TYPE_4BYTE_ABGR);

    while (bytesRead < aSize) {
      bytesRead += 8;
      color0 = aReader.readUnsignedShort();
      color1 = aReader.readUnsignedShort();
      bits = aReader.readUnsignedInt();
      rgb = new short[4][4];

      unpackRgb565(color0, rgb[0]);
      unpackRgb565(color1, rgb[1]);

      // When color0 > color1, the extra entries lie one and two thirds of the way between the end
      // colours, so channel values 248 and 0 give 165 and 83; otherwise entry 2 is their average
      // and entry 3 gets alpha 0.
      if (color0 > color1) {
        rgb[2][2] = (short) ((2 * rgb[0][2] + rgb[1][2] + 1) / 3);
        rgb[2][1] = (short) ((2 * rgb[0][1] + rgb[1][1] + 1) / 3);
        rgb[2][0] = (short) ((2 * rgb[0][0] + rgb[1][0] + 1) / 3);
        rgb[2][3] = 255;

        rgb[3][2] = (short) ((rgb[0][2] + 2 * rgb[1][2] + 1) / 3);
        rgb[3][1] = (short) ((rgb[0][1] + 2 * rgb[1][1] + 1) / 3);
        rgb[3][0] = (short) ((rgb[0][0] + 2 * rgb[1][0] + 1) / 3);
        rgb[3][3] = 255;
      } else {
        rgb[2][2] = (short) ((rgb[0][2] + rgb[1][2]) / 2);
        rgb[2][1] = (short) ((rgb[0][1] + rgb[1][1]) / 2);
        rgb[2][0] = (short) ((rgb[0][0] + rgb[1][0]) / 2);
        rgb[2][3] = 255;

        rgb[3][2] = (short) ((rgb[0][2] + 2 * rgb[1][2] + 1) / 3);
        rgb[3][1] = (short) ((rgb[0][1] + 2 * rgb[1][1] + 1) / 3);
        rgb[3][0] = (short) ((rgb[0][0] + 2 * rgb[1][0] + 1) / 3);
        rgb[3][3] = 0;
      }

      for (i = 0, textel_y = 0; textel_y < 4; textel_y++) {
        for (textel_x = 0; textel_x < 4; textel_x++) {
          code = getTexelCode(bits, textel_x, textel_y);
          i++;
          // Rows are written from aHeight - 1 downward, so texel row 0 of the first block lands on
          // the image's bottom row.
          image.setRGB(textel_x + delta_x, aHeight - 1 - textel_y - delta_y, packArgb(rgb[code][0], rgb[code][1], rgb[code][2], rgb[code][3]));
        }
      }

      delta_x += 4;
      if (delta_x >= aWidth) {
        delta_x = 0;
        delta_y += 4;
      }
    }

    return image;
  }
}
