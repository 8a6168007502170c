/* Stand-in of the host (Alfresco) type Pair: an immutable, serializable pair of values. */
package org.alfresco.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * Two values held together.
 *
 * @param <F> the type of the first value
 * @param <S> the type of the second value
 */
public class Pair<F, S> implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Both fields are final: unlike the host Pair, this stub has no setters.
     */
    private final F first;
    private final S second;

    /**
     * @param first  the first value
     * @param second the second value
     */
    public Pair(F first, S second)
    {
        this.first = first;
        this.second = second;
    }

    /**
     * @return the first value
     */
    public F getFirst()
    {
        return first;
    }

    /**
     * @return the second value
     */
    public S getSecond()
    {
        return second;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof Pair))
        {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(first, second);
    }

    @Override
    public String toString()
    {
        return "(" + first + ", " + second + ")";
    }
}
