package founder.com.xm.entities;

/**
 * Base of the entities kept in the local database (DbUtils): the int field named id is the
 * table's auto-increment key, which DbUtils reads and sets by reflection (saveBindingId).
 */
public abstract class EntityBase {
    /**
     * 0 until saved. saveBindingId sets it, and saveOrUpdate and delete find the row by it.
     */
    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
