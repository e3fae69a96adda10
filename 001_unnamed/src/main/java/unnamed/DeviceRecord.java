/*
 * Plain mutable holder tying a name to an ApiClient, a HashAlgorithm and a raw list.
 */
package unnamed;

import java.util.List;

public final class DeviceRecord {
    public String name;
    public ApiClient source;
    public HashAlgorithm config;
    public List items;
}
