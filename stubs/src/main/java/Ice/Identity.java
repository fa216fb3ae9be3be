// Stand-in for the Ice 3.3/3.4 runtime (not served by any registry): only what the generated code calls.
package Ice;

/**
 * No equals or hashCode here, unlike Ice's Identity, which compares name and category.
 */
public class Identity
{
    public String name;

    public String category;

    public Identity(String name, String category)
    {
        this.name = name;
        this.category = category;
    }
}
