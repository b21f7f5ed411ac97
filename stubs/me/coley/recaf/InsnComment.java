// Stand-in for Recaf's InsnComment annotation (not served anywhere): a note on a method's instructions.
package me.coley.recaf;

public @interface InsnComment
{
  String At_9();
}
