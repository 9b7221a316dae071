/*
 * Filters key bindings by a search text that may hit the description or any category name on the
 * binding's path.
 */
package t3.utils.shortcut;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ShortcutSearch {

    public static List<KeyBindingIds> filterByText(List<KeyBindingIds> list, String filterText) {
        return list.stream().filter(x->matchesText(x, filterText)).collect(Collectors.toList());
    }

    /** matches the description or any category on the path, ignoring case */
    private static boolean matchesText(KeyBindingIds item, String filterText) {
        List<String> strings= new ArrayList<>();
        strings.add(item.getDescription());
        strings.addAll(item.getCategory().getPath().stream().map(ShortcutCategory::getDisplayString).collect(Collectors.toList()));
        // An empty filter text matches every item, while a null one matches none.
        return strings.stream().anyMatch(x-> StringUtils.containsIgnoreCase(x, filterText));
    }


}
