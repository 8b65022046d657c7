/*
 * Empty controller class: it declares no fields, methods or behaviour.
 */
package itx.erp.controller.db;

public class DbConfigController {


}
