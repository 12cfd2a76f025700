package sg.com.gartetec.mtcs.input.helper;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;

/**
 * Key listener for unsigned decimal input that caps how many digits may follow the point at
 * `digits`.
 */
public class DecimalDigitsFilter extends DigitsKeyListener {
	private int digits = 2;

    public DecimalDigitsFilter(int digits) {
        // false, true: no sign allowed, a decimal point allowed.
        super(false, true);
        this.digits = digits;
    }
    
    public void setDigits(int digits) {
        this.digits = digits;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
        // The base filter runs first; a non-null result is what it kept, and the checks below use
        // that instead of the raw input.
        CharSequence out = super.filter(source, start, end, dest, dstart, dend);

        // if changed, replace the source
        if (out != null) {
            source = out;
            start = 0;
            end = out.length();
        }

        int len = end - start;

        // if deleting, source is empty
        // and deleting can't break anything
        if (len == 0) {
            return source;
        }

        if (digits == 0) {
            // No decimal point allowed when no fraction digits are permitted
            if (TextUtils.indexOf(source, '.', start, end) >= 0) {
                return "";
            }
        }

        int dlen = dest.length();

        // Find the position of the decimal .
        for (int i = 0; i < dstart; i++) {
            if (dest.charAt(i) == '.') {
                // being here means, that a number has
                // been inserted after the dot
                // check if the amount of digits is right
                return (dlen - (i + 1) + len > digits)
                        ?
                        "" :
                        new SpannableStringBuilder(source, start, end);
            }
        }

        for (int i = start; i < end; ++i) {
            if (source.charAt(i) == '.') {
                // being here means, dot has been inserted
                // check if the amount of digits is right
                 if ((dlen - dend) + (end - (i + 1)) > digits)
                     return "";
                 else
                     break;
            }
        }

        // if the dot is after the inserted part,
        // nothing can break
        return new SpannableStringBuilder(source, start, end);
    }
}
