/*
 * Draws white text one char at a time with MIDP Graphics, breaking a line once x passes
 * screenWidth minus the right margin and going on 18 pixels lower at the left margin. drawText and
 * drawCjkText draw a string at once; the paged path needs setText first, then countLines to
 * measure and drawWrapped to draw, both reading chars, startX and startY. Margins persist between
 * calls, so callers set them and put them back to 0. Each drawing method ends by resetting the
 * clip to the full screen.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextWriter {
   /**
    * Face 0, style 0 and size 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL; all char widths here
    * are measured with it.
    */
   static Font font = Font.getFont(0, 0, 8);
   /**
    * Set to the character that follows each '$' in drawWrapped.
    */
   char escapeChar;
   int lineOffset = 0;
   int lineBreaks = 0;
   int wrapCount = 0;
   int visibleCount = 0;
   int pendingBreak = 0;
   /**
    * Loop positions that countLines and drawWrapped keep in fields.
    */
   int lineIndex;
   int charPos;
   int innerIndex;
   int startY;
   int startX;
   char[] chars;
   int curX;
   int curY;
   /**
    * Lines per page, used both for '$' padding and for the page limit.
    */
   int linesPerPage;
   /**
    * Taken from GameCanvas.graphics when the writer is created.
    */
   Graphics graphics = GameCanvas.graphics;
   int leftMargin = 0;
   int rightMargin = 0;

   public TextWriter(int unused) {
   }

   /**
    * The right margin gets 8 extra pixels: right 0 on a 240-pixel screen breaks once x passes 232.
    */
   public void setMargins(int left, int right) {
      this.leftMargin = left;
      this.rightMargin = right + 8;
   }

   public void setIndent(int indent) {
   }

   public void reset() {
   }

   public void drawText(String text, int x, int y, boolean singleLine) {
      this.drawChars(text.toCharArray(), text.toCharArray().length, x, y, singleLine);
   }

   public void drawCjkText(String text, int x, int y, boolean singleLine) {
      this.drawCjkChars(text.toCharArray(), text.toCharArray().length, x, y, singleLine);
   }

   /**
    * The width test runs before each char, so a char starting just left of the limit may run past
    * it. singleLine stops at the limit; otherwise a space that would open a new line is dropped.
    * Each char advances its own width plus 1.
    */
   public void drawChars(char[] text, int length, int x, int y, boolean singleLine) {
      this.wrapCount = 0;
      this.lineBreaks = 0;
      this.lineOffset = 0;
      this.visibleCount = 0;
      this.pendingBreak = 0;

      for(int index = 0; index < length; ++index) {
         this.pendingBreak = 0;
         if (x > GameCanvas.screenWidth - this.rightMargin) {
            if (singleLine) {
               break;
            }

            y += 18;
            x = this.leftMargin;
            if (text[index] == ' ') {
               continue;
            }
         }

         this.graphics.setColor(16777215);
         this.graphics.drawChar(text[index], x, y + 1, 0);
         x = x + font.charWidth(text[index]) + 1;
      }

      this.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
   }

   /**
    * Same line breaking as drawChars, but the counter fields are left untouched.
    */
   public void drawCjkChars(char[] text, int length, int x, int y, boolean singleLine) {
      for(int index = 0; index < length; ++index) {
         this.pendingBreak = 0;
         if (x > GameCanvas.screenWidth - this.rightMargin) {
            if (singleLine) {
               break;
            }

            y += 18;
            x = this.leftMargin;
            if (text[index] == ' ') {
               continue;
            }
         }

         this.graphics.setColor(16777215);
         this.graphics.drawChar(text[index], x, y + 1, 0);
         // every character advances by the width of a full-width glyph
         x = x + font.charWidth('我') + 1;
      }

      this.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
   }

   /**
    * Only stores the text and origin; nothing is measured or drawn until countLines or
    * drawWrapped.
    */
   public void setText(String text, int x, int y, int linesPerPage) {
      this.chars = text.toCharArray();
      this.curX = x;
      this.startX = x;
      this.startY = y;
      this.linesPerPage = linesPerPage;
   }

   // '|' forces a line break, '$' pads the lines up to the next multiple of linesPerPage
   public int countLines(int firstLine) {
      int lines = 1;
      this.curX = this.startX;
      this.pendingBreak = 0;
      this.lineIndex = 0;

      this.lineIndex = 0;

      // The first char never triggers a break because charPos must be above 0, so a leading '|'
      // adds no line. Lines before firstLine are walked but not counted.
      for(this.charPos = 0; this.charPos < this.chars.length; ++this.charPos) {
         this.pendingBreak = 0;
         if (this.charPos > 0 && (this.curX > GameCanvas.screenWidth - this.rightMargin || this.chars[this.charPos] == '|' || this.chars[this.charPos] == '$')) {
            if (firstLine <= this.lineIndex) {
               ++lines;
            }

            this.curX = this.leftMargin;
            ++this.lineIndex;
            // After a '$' break the line index is advanced to the next multiple of linesPerPage, in
            // at most linesPerPage steps. With linesPerPage 10 and lineIndex 3, seven more lines are
            // added and it stops at 10. With linesPerPage 0 the loop never runs and no modulo is
            // taken.
            if (this.chars[this.charPos] == '$' && this.lineIndex - firstLine != this.linesPerPage) {
               for(this.innerIndex = 0; this.innerIndex < this.linesPerPage && this.lineIndex % this.linesPerPage != 0; ++this.innerIndex) {
                  if (firstLine <= this.lineIndex) {
                     ++lines;
                  }

                  this.curX = this.leftMargin;
                  ++this.lineIndex;
               }
            }

            // Counting stops once linesPerPage lines past firstLine have been passed, so the result
            // never covers more than one page.
            if (this.lineIndex - firstLine == this.linesPerPage) {
               return lines;
            }

            // A breaking char other than a space takes one glyph width on the new line, '|' and
            // '$' included.
            if (this.chars[this.charPos] != ' ') {
               this.curX = this.curX + font.charWidth('我') + 1;
            }
         } else {
            this.curX = this.curX + font.charWidth('我') + 1;
         }
      }

      return lines;
   }

   /**
    * Walks the same breaks as countLines but draws: lines before firstLine are skipped without
    * moving curY, so the page starts at startY. Returns the line index reached, which is firstLine
    * plus linesPerPage when the page fills.
    */
   public int drawWrapped(int firstLine) {
      this.curX = this.startX;
      this.curY = this.startY;
      this.wrapCount = 0;
      this.lineBreaks = 0;
      this.lineOffset = 0;
      this.visibleCount = 0;
      this.pendingBreak = 0;
      this.lineIndex = 0;

      for(this.charPos = 0; this.charPos < this.chars.length; ++this.charPos) {
         this.pendingBreak = 0;
         if (this.charPos > 0 && (this.curX > GameCanvas.screenWidth - this.rightMargin || this.chars[this.charPos] == '|' || this.chars[this.charPos] == '$')) {
            if (firstLine <= this.lineIndex) {
               this.curY += 18;
            }

            this.curX = this.leftMargin;
            ++this.lineIndex;
            if (this.chars[this.charPos] == '$' && this.lineIndex - firstLine != this.linesPerPage) {
               for(this.innerIndex = 0; this.innerIndex < this.linesPerPage && this.lineIndex % this.linesPerPage != 0; ++this.innerIndex) {
                  if (firstLine <= this.lineIndex) {
                     this.curY += 18;
                  }

                  this.curX = this.leftMargin;
                  ++this.lineIndex;
               }
            }

            if (this.lineIndex - firstLine == this.linesPerPage) {
               // Stops at the end of the page, linesPerPage lines after firstLine.
               break;
            }

            // A space that caused a break is not drawn, so no line starts with one.
            if (this.chars[this.charPos] == ' ') {
               continue;
            }
         }

         // '|' only breaks the line and is never drawn.
         if (this.chars[this.charPos] == '|') {
            continue;
         }

         if (this.chars[this.charPos] == '$') {
            // '$' and the char after it are consumed without drawing; that char goes to
            // escapeChar.
            this.escapeChar = this.chars[this.charPos + 1];
            ++this.charPos;
         } else {
            if (firstLine <= this.lineIndex) {
               this.graphics.setColor(16777215);
               this.graphics.drawChar(this.chars[this.charPos], this.curX, this.curY + 1, 0);
            }

            this.curX = this.curX + font.charWidth(this.chars[this.charPos]) + 1;
         }
      }

      this.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      return this.lineIndex;
   }
}
