/*
 * Holds one word found in text, its offset bounds and a keyword flag. Equality and hashing use all
 * three fields, while ordering uses only the first bound, so sorting ranks items by where they
 * start.
 */
package sb.ui.text;

import java.util.Arrays;

/**
 * Text Item Data for storage of item data
 *
 */
public class TextItemData implements Comparable<TextItemData>
{
   /**
    * Start and end offsets; toString reads indexes 0 and 1, so an array passed in needs at least
    * two elements.
    */
   protected int[] bounds;
   protected String word;
   protected boolean isKeyword;

   public TextItemData(int offs, String word, boolean keyword)
   {
      // A single offset gives a span whose start and end are equal, e.g. offs 7 gives [7, 7].
      bounds = new int[]{offs, offs};
      this.word = word;
      isKeyword = keyword;
   }

   public TextItemData(int[] bounds, String word, boolean keyword)
   {
      this.bounds = new int[bounds.length];
      // Copying keeps later writes to the caller's array from changing this item.
      System.arraycopy(bounds, 0, this.bounds, 0, bounds.length);
      this.word = word;
      isKeyword = keyword;
   }

   public int getOffs()
   {
      return bounds[0];
   }

   public String getWord()
   {
      return word;
   }

   public boolean isKeyword()
   {
      return isKeyword;
   }

   public int[] getBounds()
   {
      // Returns the internal array itself, so writing into it changes the results of equals and
      // hashCode.
      return bounds;
   }

   @Override
   public String toString()
   {
      StringBuffer buf = new StringBuffer();
      buf.append("TextItemData");
      buf.append("{word=").append(word);
      buf.append(",bounds=[").append(bounds[0]).append(',').append(bounds[1]).append(']');
      buf.append(",isKeyword=").append(isKeyword);
      buf.append('}');

      return buf.toString();
   }

   @Override
   public boolean equals(Object o)
   {
      if (this == o)
         return true;
      if (!(o instanceof TextItemData))
         return false;

      TextItemData that = (TextItemData)o;

      if (isKeyword != that.isKeyword)
         return false;
      if (!Arrays.equals(bounds, that.bounds))
         return false;
      if (word == null ? that.word != null : !word.equals(that.word))
         return false;

      return true;
   }

   @Override
   public int hashCode()
   {
      int result;
      result = (bounds == null ? 0 : Arrays.hashCode(bounds));
      result = 31 * result + (word == null ? 0 : word.hashCode());
      result = 31 * result + (isKeyword ? 1 : 0);
      return result;
   }

   public int compareTo(TextItemData o)
   {
      // Items with the same start compare as 0 even when equals is false, e.g. bounds [3,5] and
      // [3,9].
      if (bounds[0] > o.getBounds()[0])
         return 1;
      else if (bounds[0] < o.getBounds()[0])
         return -1;
      else
         return 0;
   }
}
