package com.st.microxplorer.plugins.lpbam;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text document that holds at most a given number of characters; an insertion that would go past
 * that size is refused.
 */
public class DocumentSizeFilter extends PlainDocument {

	private final int maxCharacters;

	public DocumentSizeFilter(int maxChars) {
		maxCharacters = maxChars;
	}

	@Override
	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		if (str != null && getLength() + str.length() > maxCharacters) {
			return;
		}
		super.insertString(offs, str, a);
	}
}
