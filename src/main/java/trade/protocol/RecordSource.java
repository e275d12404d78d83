/*
 * Reads number and text fields by code, plus a count and lengths.
 */
package trade.protocol;

public interface RecordSource {
    int getLength(int pos);

    int getNumber(int code);

    String getText(int code);

    int getCount();
}
