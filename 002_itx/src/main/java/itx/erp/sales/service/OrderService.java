/*
 * Manages orders in sales__order and their lines in sales__order_line: status list, paged search,
 * reading with lines and customer, saving with totals and numbering, deleting, and creating an
 * order from an offer. Saving reads the stored order, writes the header to get its id, then writes
 * the lines reusing old line ids by position and deletes the old lines left over. createOrder
 * links the new order to its offer through a meta entry. listByOffer here and
 * InvoiceService.invoicesFromOffersOfOrder read that entry back.
 */
package itx.erp.sales.service;

import itx.erp.base.service.MetaService;
import itx.erp.customer.model.Customer;
import itx.erp.customer.service.CustomerService;
import itx.erp.exception.ObjectNotFoundException;
import itx.erp.sales.model.Offer;
import itx.erp.sales.model.OfferLine;
import itx.erp.sales.model.Order;
import itx.erp.sales.model.OrderLine;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryBuilder;
import belnorix.db.common.QueryResult;
import belnorix.exception.JTBException;
import belnorix.model.BaseStringMap;
import belnorix.service.ServiceBase;
import belnorix.util.MapUtil;

public class OrderService extends ServiceBase {

	/**
	 * Read by readOrder when an order has a customer id.
	 */
	protected CustomerService customerService;
	
	/**
	 * Used only by createOrder to store the source offer id.
	 */
	protected MetaService metaService;
	
	
	public CustomerService getCustomerService() {
		return customerService;
	}

	public void setCustomerService(CustomerService customerService) {
		this.customerService = customerService;
	}
	
	

	public MetaService getMetaService() {
		return metaService;
	}

	public void setMetaService(MetaService metaService) {
		this.metaService = metaService;
	}

	/**
	 * A fresh list per call.
	 */
	public List<String> listOrderStatus(){
		List<String> l = new ArrayList<String>();
		l.add("open");
		l.add("paid");
		l.add("invoiced");
		l.add("cancelled");
		return l;
	}
	
	/**
	 * opts must not be null, and start and pageSize must be Integer when present. Rows come newest
	 * id first, joined to the customer name.
	 */
	public QueryResult<Order> searchOrders( Map<String, Object> opts ) throws SQLException {
		QueryBuilder b = new QueryBuilder(connection);
		b.setTable("sales__order");
		b.addSelectField("sales__order", "order_id");
		b.addSelectField("sales__order", "customer_id");
		b.addSelectField("sales__order", "order_date");
		b.addSelectField("sales__order", "order_status");
		b.addSelectField("sales__order", "order_number");
		b.addSelectField("sales__order", "subject");
		b.addSelectField("sales__order", "total_calculated_price");
		b.addSelectField("sales__order", "total_calculated_price_incl_vat");
		b.addSelectField("sales__order", "edited");
		b.addSelectField("sales__order", "created");
		b.addSelectField("customer__customer", "customer_name");
		
		b.addLeftJoin("customer__customer", "customer__customer.customer_id = sales__order.customer_id");

		// q matches customer name and subject anywhere, and the order number only at its end.
		if ( MapUtil.hasProperty(opts, "q") ) {
			String q = opts.get("q").toString().trim();
			b.addWhere(
					" customer__customer.customer_name like ? or "
							+ "sales__order.order_number like ? or "
							+ "sales__order.subject like ?", 
							"%" + q + "%", "%" + q, "%" + q + "%");
		}

		b.setRawOrderBy("order_id desc");

		ResultSet rs = b.queryResultSet();

		QueryResult<Order> qr = new QueryResult<Order>();
		
		if ( opts.containsKey("start") ) qr.setStart((Integer)opts.get("start"));
		if ( opts.containsKey("pageSize") ) qr.setPageSize((Integer)opts.get("pageSize"));

		qr.fill(Order.class, rs);

		rs.close();

		return qr;
	}
	
	/**
	 * Throws on an unknown id, and saveOrder and deleteOrder use this as their existence check.
	 * Lines are sorted by their sort column.
	 */
	public Order readOrder( Integer orderId ) throws SQLException, JTBException {
		Order o = queryToObject(Order.class, "select * from sales__order where order_id = ?", orderId);
		if ( o == null ) 
			throw new ObjectNotFoundException("Order not found");
		List<OrderLine> l = queryToList(OrderLine.class, "select * from sales__order_line where order_id = ? order by sort", orderId);
		o.setLines(l);
		if ( o.getCustomerId() != null ) {
			Customer cust = customerService.readCustomer(o.getCustomerId());
			o.setCustomer(cust);
		}
		return o;
	}
	
	public Integer saveOrder( Order ord ) throws IOException, SQLException, JTBException {
		
		// Must run before the header and lines are written, so the old line ids are still the
		// stored ones.
		Order oldOrder = null;
		if ( ord.getOrderId() != null ) {
			oldOrder = readOrder(ord.getOrderId());
		}
		
		// An order with no number gets the stored maximum plus one; on an empty table, or a
		// maximum of zero, it gets 1000.
		if (ord.getOrderNumber() == null) {
			Integer newOrderNo = connection.queryValue("select max(order_number) from sales__order", Integer.class);
			if ( newOrderNo == null || newOrderNo == 0 ) {
				newOrderNo = 1000;
			} else {
				newOrderNo = newOrderNo + 1;
			}
			ord.setOrderNumber(newOrderNo);
		}
		
		// price sums
		long totalExclVat = 0; // in cents
		long totalInclVat = 0;
		// Cent totals rounded per line: amount 1.5 at 10.00 adds 1500 cents, while text lines and
		// lines missing a value add nothing.
		for ( OrderLine ol : ord.getLines() ) {
			if ( "text".equals(ol.getLineType()) ) continue;
			
			Double et = 0.0;
			if ( ol.getAmount() != null && ol.getPriceExclVat() != null ) {
				et = ol.getAmount() * ol.getPriceExclVat() * 100;
			}
			totalExclVat += Math.round(et);
			
			Double it = 0.0;
			if ( ol.getAmount() != null && ol.getPriceInclVat() != null ) {
				it = ol.getAmount() * ol.getPriceInclVat() * 100;
			}
			totalInclVat += Math.round(it);
			
		}
		
		ord.setTotalCalculatedPrice(totalExclVat / 100.0);
		ord.setTotalCalculatedPriceInclVat(totalInclVat / 100.0);
		BaseStringMap bsm = ord.getBaseStringMap();
		// The returned id is set on the order so the line writes and createOrder can use it.
		Integer orderId = connection.save("sales__order", "order_id", bsm);
		ord.setOrderId(orderId);
	
		List<OrderLine> lines = ord.getLines();
		int x=0;
		// Pairing by position: with old line ids 7 and 8 and three new lines, the new lines take
		// 7, 8 and no id.
		for( ; x < lines.size(); x++ ) {
			Integer oldLineId = null;
			if ( oldOrder != null && x < oldOrder.getLines().size() ) {
				oldLineId = oldOrder.getLines().get(x).getOrderLineId();
			}
			OrderLine newLine = lines.get(x);
			newLine.setOrderLineId(oldLineId);
			newLine.setOrderId(orderId);
			connection.save("sales__order_line", "order_line_id", newLine.getBaseStringMap());
		}
		if ( oldOrder != null ) {
			// Deletes only old lines beyond the length of the new list; none when the new list is
			// as long as the old one or longer.
			for ( ; x < oldOrder.getLines().size(); x++ ) {
				Integer olid = oldOrder.getLines().get(x).getOrderLineId();
				connection.query("delete from sales__order_line where order_line_id = ?", olid);
			}
		}
		
		return orderId;
	}	
	
	public void deleteOrder(Integer orderId) throws IOException, SQLException, JTBException {
		// An unknown id throws here before anything is deleted.
		readOrder(orderId);
		
		connection.query("delete from sales__order_line where order_id = ?", orderId);
		connection.query("delete from sales__order where order_id = ?", orderId);
	}
	
	/**
	 * Copies the offer's header and lines into a new order dated now, with no status set, and
	 * saves it. The meta entry written afterwards is keyed by the order class name with the name
	 * offerId.
	 */
	public Order createOrder(Offer of) throws IOException, SQLException, JTBException {
		Order or = new Order();
		or.setSubject(of.getSubject());
		or.setOrderDate(new Date());
		or.setCustomerId(of.getCustomerId());
		or.setInternalNote(of.getInternalNote());
		List<OrderLine> orls = new ArrayList<OrderLine>();
		for ( OfferLine ol : of.getLines() ) {
			OrderLine orl = new OrderLine();
			orl.setLineType(ol.getLineType());
			orl.setArticleId(ol.getArticleId());
			orl.setAmount(ol.getAmount());
			orl.setPriceExclVat(ol.getPriceExclVat());
			orl.setPriceInclVat(ol.getPriceInclVat());
			orl.setVatPercentage(ol.getVatPercentage());
			orl.setShortDescription(ol.getShortDescription());
			orl.setShortDescription2(ol.getShortDescription2());
			orls.add(orl);
		}
		or.setLines(orls);
		saveOrder(or);
		metaService.addMeta(Order.class.getName(), or.getOrderId(), "offerId", of.getOfferId().toString());
		return or;
	}
	
	/**
	 * Finds orders through the offerId meta entries that createOrder writes.
	 */
	public List<Order> listByOffer( Integer offerId ) throws SQLException, JTBException {
		String sql = "select * from sales__order where order_id in (select object_id "
				+ " from base__object_meta "
				+ " where object_key = ? "
				+ " and object_name = 'offerId' and object_value = ? )";
		
		return queryToList(Order.class, sql, Order.class.getName(), offerId);
	}
	
	
}
