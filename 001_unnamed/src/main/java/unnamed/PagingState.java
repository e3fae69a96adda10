/*
 * Mutable holder of paging fields, with no methods or initial values of its own.
 */
package unnamed;

import java.util.List;

public final class PagingState {
    public ApiClient config;
    public List items;
    public List extras;
    public int page;
    public int pageSize;
    public boolean hasMore;
    public UserSession loader;
}
