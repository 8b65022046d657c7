/*
 * Models an article group whose id, name, active flag, sort order and timestamps live in a
 * BaseStringMap, while the mainGroup flag is a plain field outside the map. Dates are stored as
 * strings formatted by DateUtil.datetime2string and read back through getPropertyDateTime.
 */
package itx.erp.sales.model;

import java.util.Date;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.DateUtil;

public class ArticleGroup implements BaseStringMapObject{
    protected BaseStringMap bsm = new BaseStringMap();

    /**
     * Held outside the map, so it is neither replaced by setBaseStringMap nor part of the map
     * returned by getBaseStringMap; it is null until set.
     */
    protected Boolean mainGroup;

    public Integer getArticleGroupId() {
        return bsm.getPropertyInt("article_group_id");
    }

    public void setArticleGroupId(Integer p) {
        bsm.setProperty("article_group_id", p);
    }

    public String getGroupName() {
        return bsm.getProperty("group_name");
    }

    public void setGroupName(String c) {
        bsm.setProperty("group_name", c);
    }

    public Boolean isActive() {
        return bsm.getPropertyBool("active");
    }

    public Boolean getActive() {
        return bsm.getPropertyBool("active");
    }

    public void setActive(Boolean c) {
        bsm.setProperty("active", c);
    }

    public Integer getSort() {
        return bsm.getPropertyInt("sort");
    }

    public void setSort(Integer p) {
        bsm.setProperty("sort", p);
    }

    public Date getEdited() {
        return bsm.getPropertyDateTime("edited");
    }

    public void setEdited(Date d) {
        bsm.setProperty("edited", DateUtil.datetime2string(d));
    }

    public Date getCreated() {
        return bsm.getPropertyDateTime("created");
    }

    public void setCreated(Date d) {
        bsm.setProperty("created", DateUtil.datetime2string(d));
    }

    public Boolean getMainGroup() {
        return mainGroup;
    }

    public void setMainGroup(Boolean mainGroup) {
        this.mainGroup = mainGroup;
    }

    /**
     * Swapping the map replaces every map-backed field but leaves mainGroup unchanged.
     */
    @Override
    public BaseStringMap getBaseStringMap() {
        return bsm;
    }

    @Override
    public void setBaseStringMap(BaseStringMap bsm) {
        this.bsm = bsm;
    }
}
