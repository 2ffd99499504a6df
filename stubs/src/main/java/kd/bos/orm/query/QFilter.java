// Stand-in for the platform's query filter: like (% any run, _ one character), = and in, compared
// as text, with the filters or-ed to it.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class QFilter {

    private final String property;
    private final String compare;
    private final Object value;
    private final List<QFilter> orFilters = new ArrayList<>();

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.compare = compare;
        this.value = value;
    }

    public QFilter or(QFilter filter) {
        orFilters.add(filter);
        return this;
    }

    /** Whether the row meets this filter or one of those or-ed to it. */
    public boolean test(Map<String, Object> row) {
        if (matches(row.get(property))) {
            return true;
        }
        for (QFilter filter : orFilters) {
            if (filter.test(row)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object actual) {
        if (actual == null) {
            return false;
        }
        String text = String.valueOf(actual);
        switch (compare) {
            case "=":
                return text.equals(String.valueOf(value));
            case "in":
                for (Object item : (Collection<?>) value) {
                    if (text.equals(String.valueOf(item))) {
                        return true;
                    }
                }
                return false;
            case "like":
                StringBuilder regex = new StringBuilder();
                for (char c : String.valueOf(value).toCharArray()) {
                    regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
                }
                return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
            default:
                // Any compare other than =, in and like throws here, whereas the platform's query
                // filter also accepts others such as > and <.
                throw new UnsupportedOperationException("compare " + compare);
        }
    }
}
