/*
 * Pairs a display label with an int value; toString returns the label, so list widgets show it.
 */
package elsaro.wolf.speedreading;

public class NamedValue
{
    public final String label;
    public final int value;

    public NamedValue(String label, Integer value)
    {
        this.label=label;
        // A null Integer throws NullPointerException here.
        this.value=value.intValue();
    }

    public String toString()
    {
        return this.label;
    }

}
