// Stand-in for the remote tenant service interface of the maker's tenant service.
package com.zalmevel.teams.api.remote;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

public interface RemoteTenantService {

    List<String> qryAllTenantKey();

    JSONObject qryAllTenantInfoWithPage(Long pageSize, Long pageNo);
}
