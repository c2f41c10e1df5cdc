/*
 * Prepares a Microsoft 365 block. After the shared init it reads the mailbox and object ids from
 * the input, then looks up the tenant linked to the inherited domainName, so subclasses can use
 * all three fields once initialize returns.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * Base of the Microsoft 365 blocks: the user's mailbox id (input o365UserObjectId) and the tenant
 * that the user's domain is linked to (table ADSMO365DomainTenant).
 */
public abstract class IMM365BlockAction extends ADMPIMBlockAction {

	protected String o365UserObjectId;
	protected String objectGUID;
	protected String tenantId;

	protected void initialize(HashMap input, Properties status) throws LocalizedException {
		init(input, status, getClass().getName());
		o365UserObjectId = (String) input.get("o365UserObjectId");
		objectGUID = (String) input.get("objectGuid");
		List<HashMap<String, Object>> rows;
		try {
			rows = CommonUtil.executeQuery("SELECT TENANT_ID FROM ADSMO365DomainTenant WHERE DOMAIN_NAME = ?", domainName);
		} catch (Exception ex) {
			// Any query failure is reported under a generic operation-failed key.
			throw new LocalizedException("admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation");
		}
		// A domain with no linked tenant row stops the block here; when several rows match, only
		// the first row's tenant is used.
		if (rows.isEmpty()) {
			throw new LocalizedException("o365.native.exception.domain_not_linked_to_tenant");
		}
		tenantId = (String) rows.get(0).get("TENANT_ID");
	}
}
