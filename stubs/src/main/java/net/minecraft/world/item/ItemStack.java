// Stand-in for Minecraft's ItemStack: a count of one item.
package net.minecraft.world.item;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    private int count;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return item == null || count <= 0;
    }

    /**
     * This returns null for EMPTY, while Minecraft returns air for any empty stack.
     */
    public Item getItem() {
        return item;
    }

    public int getCount() {
        return count;
    }

    public void grow(int amount) {
        count += amount;
    }

    public void shrink(int amount) {
        count -= amount;
    }

    public boolean m_41619_() {
        return isEmpty();
    }

    public Item m_41720_() {
        return getItem();
    }

    public void m_41774_(int amount) {
        shrink(amount);
    }
}
