/* Stand-in for the host program that loads the LPBAM plug-in (see README.md): plain, only what the plug-in calls. */
package com.st.microxplorer.mcu;

import com.st.microxplorer.db.TechDoc;
import com.st.microxplorer.mcu.lpbam.LPBAMService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The MCU of the project, read from the data file lpbam-mcu.txt beside this class. */
public class Mcu {

	private String name = "", family = "";
	private final List<TechDoc> docs = new ArrayList<>();
	private final Map<String, IP> ips = new LinkedHashMap<>();
	private final List<IP> lpbamIPs = new ArrayList<>();
	private IP queueIP;
	private int maxQueues;
	private final LPBAMService lpbamService;

	public Mcu() {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				Mcu.class.getResourceAsStream("lpbam-mcu.txt"), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (!line.isBlank() && !line.startsWith("#")) {
					read(line.split("\\|", -1));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("MCU data file unreadable", e);
		}
		lpbamService = new LPBAMService(this);
	}

	private void read(String[] f) {
		switch (f[0]) {
		case "mcu":
			name = f[1];
			family = f[2];
			break;
		case "doc":
			docs.add(new TechDoc(f[1], f[2]));
			break;
		case "maxqueues":
			maxQueues = Integer.parseInt(f[1]);
			break;
		case "ip":
			ips.put(f[1], new IP(f[1], f[2]));
			break;
		case "lpbam":
			IP lpbamIP = new IP(f[1], f[2]);
			ips.put(f[1], lpbamIP);
			lpbamIPs.add(lpbamIP);
			break;
		case "queue":
			queueIP = new IP(f[1], f[2]);
			break;
		case "mode": {
			IP ip = ips.get(f[1]);
			Mode mode = new Mode(f[1], f[2], f[3], f[5].equals("duplex"));
			ip.getModes().add(mode);
			// Each mode's circular start node: the node names, and DISABLE for none.
			List<RefParameter.ParamValue> nodes = new ArrayList<>();
			for (String node : f[4].split(",")) {
				nodes.add(new RefParameter.ParamValue(node, node));
			}
			nodes.add(new RefParameter.ParamValue("DISABLE", "DISABLE"));
			ip.addParameter(f[2], new RefParameter("CircularNode_" + f[2], "list", "Circular start node",
					"Circularity", "Circularity", "__NULL", nodes, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY));
			break;
		}
		case "warning":
			ips.get(f[1]).getMode(f[2]).getAttributeWarnings().add(f[3]);
			break;
		case "param": {
			IP ip = f[1].equals(queueIP.getInstanceName()) ? queueIP : ips.get(f[1]);
			List<RefParameter.ParamValue> values = new ArrayList<>();
			double min = Double.NEGATIVE_INFINITY, max = Double.POSITIVE_INFINITY;
			if (f[4].equals("list")) {
				for (String v : f[8].split(";")) {
					String[] vc = v.split("=");
					values.add(new RefParameter.ParamValue(vc[0], vc[1]));
				}
			} else if (!f[8].isEmpty()) {
				String[] range = f[8].split("\\.\\.");
				min = Double.parseDouble(range[0]);
				max = Double.parseDouble(range[1]);
			}
			ip.addParameter(f[2], new RefParameter(f[3], f[4], f[5], null, f[6], f[7], values, min, max));
			break;
		}
		default:
			throw new IllegalStateException("MCU data file: unknown line " + String.join("|", f));
		}
	}

	public LPBAMService getLPBAMService() {
		return lpbamService;
	}

	public IP getIP(String instanceName) {
		return ips.get(instanceName);
	}

	public String getName() {
		return name;
	}

	public String getFamily() {
		return family;
	}

	public List<TechDoc> getDocs() {
		return docs;
	}

	public List<IP> getLPBAMIPs() {
		return lpbamIPs;
	}

	public IP getQueueIP() {
		return queueIP;
	}

	public int getMaxQueues() {
		return maxQueues;
	}
}
