// Stand-in for the Kotlin runtime's list copy.
package collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Lists {
    public static List copyOf(List list) { return Collections.unmodifiableList(new ArrayList(list)); }
}
