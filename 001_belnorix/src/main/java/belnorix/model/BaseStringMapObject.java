package belnorix.model;

/**
 * A model whose fields live in a BaseStringMap, so that it can be read from and saved to a
 * table as a record.
 */
public interface BaseStringMapObject {

	public BaseStringMap getBaseStringMap();

	public void setBaseStringMap(BaseStringMap bsm);
}
