/*
 * An immutable pair with value equality, used as the key for (id, context) and (entry, context)
 * items.
 */
package unnamed;

import java.util.Objects;

class Pair<A, B> {
    public final A first;
    public final B second;

    Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object other) {
        // Objects.equals lets either part be null: two pairs of nulls are equal.
        return other instanceof Pair && Objects.equals(this.first, ((Pair<?, ?>)other).first)
                && Objects.equals(this.second, ((Pair<?, ?>)other).second);
    }

    @Override
    public int hashCode() {
        // Consistent with equals, so pairs work as HashMap and HashSet keys.
        return Objects.hash(this.first, this.second);
    }
}
