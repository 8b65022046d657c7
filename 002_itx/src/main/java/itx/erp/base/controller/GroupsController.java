/*
 * Serves JSON endpoints for managing user groups, and only administrators may use them.
 * handleRequest checks the caller through UserService and then passes the request on to the
 * inherited executeAction. The action methods read parameters from the WebRequest and delegate
 * storage to GroupService, with UserService supplying group members. Each answers with a JSON map
 * built from the result. Both services must be injected through their setters before any request
 * arrives.
 */
package itx.erp.base.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.erp.base.model.User;
import itx.erp.base.model.UserGroup;
import itx.erp.base.model.validator.UserGroupValidator;
import itx.erp.base.service.GroupService;
import itx.erp.base.service.UserService;
import itx.erp.exception.ObjectNotFoundException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryResult;
import belnorix.exception.AuthorizationException;
import belnorix.exception.ContainerException;
import belnorix.exception.JTBException;
import belnorix.model.mapper.KeyValueListMapper;
import belnorix.util.NumberUtil;

public class GroupsController extends BaseController {
    
    protected GroupService groupService;
    public GroupService getGroupService() { return groupService; }
    public void setGroupService(GroupService groupService) { this.groupService = groupService; }

    protected UserService userService;
    public UserService getUserService() { return userService; }
    public void setUserService(UserService userService) { this.userService = userService; }
    
    @Override
    public void handleRequest(WebRequest webRequest) throws Exception {
        // The admin check runs once here, before executeAction, so it covers every action below. A
        // non-admin caller gets an AuthorizationException and no action runs.
        if (!userService.isAdmin(webRequest.getUserId())) {
            throw new AuthorizationException("Only admin allowed");
        }
        executeAction(webRequest);
    }
    
    public void indexAction(WebRequest r) 
            throws StreamWriteException, DatabindException, IOException, SQLException {
        
        // Passes null as the search argument and renders the whole QueryResult as JSON.
        QueryResult<UserGroup> qr = groupService.searchGroups(null);
        r.renderJson(qr);
    }
    
    public void viewAction(WebRequest req) throws Exception {
        // A missing groupId is passed on as null through the explicit default. A null group coming
        // back from readGroup ends in ObjectNotFoundException.
        Integer groupId = req.getParamInt("groupId", null);
        UserGroup ug = groupService.readGroup(groupId);
        if (ug == null) {
            throw new ObjectNotFoundException("Group not found");
        }
        
        Map<String, Object> result = new HashMap<>();
        result.put("userGroup", ug);
        
        // Members are looked up by the id of the loaded group, not by the raw request parameter.
        List<User> users = userService.readByGroup(ug.getUserGroupId());
        
        // Each User is copied into a map of six chosen fields, so the JSON carries only those
        // fields and never the whole User object.
        List<Map<String, Object>> recusers = new ArrayList<>();
        for(int x = 0; x < users.size(); x++) {
            User u = users.get(x);
            Map<String, Object> m = new HashMap<>();
            m.put("userId", u.getUserId());
            m.put("username", u.getUsername());
            m.put("userType", u.getUserType());
            m.put("email", u.getEmail());
            m.put("firstname", u.getFirstname());
            m.put("lastname", u.getLastname());
            recusers.add(m);
        }
        
        result.put("users", recusers);
        req.renderJson(result);
    }
    
    public void updateSortAction(WebRequest r) throws SQLException, IOException {
        String ids = r.getParameter("ids");
        // Without an ids parameter the method returns before rendering any JSON.
        if (ids == null) return;
        
        // A group's sort value is its position in the comma list, and positions count every entry,
        // including ones that do not parse. For "4,abc,7", group 4 gets 0, "abc" is skipped and
        // group 7 gets 2.
        String[] arrIds = ids.split(",");
        for(int x = 0; x < arrIds.length; x++) {
            Integer id = NumberUtil.tryParseInt(arrIds[x]);
            if (id != null) {
                groupService.updateSort(id, x);
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        r.renderJson(result);
    }
    
    public void saveAction(WebRequest r) throws 
                SQLException, ContainerException, IllegalAccessException, 
                InvocationTargetException, IOException, JTBException {
        
        // This action reads user_group_id, while viewAction reads groupId. A missing id means a
        // new group is created. An id that finds no group fails rather than creating one.
        Integer userGroupId = r.getParamInt("user_group_id");
        UserGroup ug = new UserGroup();
        if (userGroupId != null) {
            ug = groupService.readGroup(userGroupId);
            if (ug == null) throw new ObjectNotFoundException("Group not found");
        }
        
        UserGroupValidator v = new UserGroupValidator();
        // The mapper copies the request's key/value list onto ug, which is either the loaded group
        // or the new one, and the validator v is handed to it as well.
        KeyValueListMapper m = new KeyValueListMapper(r.getKvl(), v, ug);
        m.map();
        
        Map<String, Object> result = new HashMap<>();
        
        // Only a group that passes validation is saved, together with the caller's id, and it is
        // echoed back. Otherwise the validator's errors are returned with error set, and nothing
        // is stored.
        if (v.validate(ug)) {
            groupService.saveGroup(ug, r.getUserId());
            result.put("success", true);
            result.put("group", ug);
        }
        else {
            result.put("errors", v.getErrors());
            result.put("error", true);
        }
        
        r.renderJson(result);
    }
    
    public void deleteGroupAction(WebRequest req) throws 
            StreamWriteException, DatabindException, IOException, SQLException {
        
        // The id and the caller's id go straight to deleteGroup. Success is reported whenever
        // deleteGroup returns without throwing.
        Integer userGroupId = req.getParamInt("userGroupId");
        groupService.deleteGroup(userGroupId, req.getUserId());
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        req.renderJson(result);
    }
}
